/*
 * Client-side facade for a per-user mail store. It finds a remote file service through an RMI
 * registry, asks LDAP for the user's root directory, and then forwards directory, listing, search
 * and delivery requests to that service. Relative paths from callers go through userPath, which
 * rejects '..' segments and prefixes the LDAP root, so the full constructor must run before those
 * methods. Outgoing mail is built locally as a MIME message, serialized to bytes and handed to the
 * remote service with the recipient lists. LDAP connections are opened inside a method and closed
 * in a finally block before it returns.
 */
package org.zalrorex.services.dir;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;
import org.zalrorex.ldap.LdapException;
import org.zalrorex.services.file.FileServiceinterface;
import org.zalrorex.user.usermanage;

public class dirmanage{
    /**
     * Remote stub set by both constructors; every file and mail operation goes through it, and
     * after disconnect() nulls it any further call throws NullPointerException.
     */
    FileServiceinterface myServerObject=null;
    /**
     * User root directory returned by LDAP; userPath prefixes it to relative paths, and
     * needFlush/flush pass it unchanged.
     */
    public String path=null;
    String username=null;
    String fieldname=null;
    /**
     * Sender address built as "username@fieldname"; used as the From header and as the receipt
     * address in transfermail.
     */
    String from=null;

    /**
     * LDAP settings kept so changepassword and login can each open their own short-lived
     * connection; the single-argument constructor leaves them unset.
     */
    String ldaphost;
    String rootdn;
    String ldapauthentication;
    String ldappasswd;
    int ldapport;
    /**
     * Never changed in the shown code, so the console trace lines in transfermail always print.
     */
    private boolean debug=true;
/** 
*初始化dirmanage类，并连接到RMI服务端服务器资源。
*@param serverName  RMI服务器的IP地址.
*@param username  操作的用户名
*@param fieldname  操作用户的域名
*@param ldaphost  LDAP服务器地址
*@param ldapport  LDAP服务器端口号
*@param rootdn  LDAP服务的根DN
*@param ldapauthentication  LDAP认证方式
*@param ldappasswd  LADP 密码
*@throws RemoteException 网络发生错误
*@throws MalformedURLException
*@throws NotBoundException
*@throws LdapException
*@throws IOException
*@throws Exception
*/
    public dirmanage(String serverName,String username,String fieldname,String ldaphost,int ldapport,String rootdn,String ldapauthentication,String ldappasswd) throws Exception{
        this.fieldname=fieldname;
	this.username=username;
        try{
        myServerObject =(FileServiceinterface) Naming.lookup("//"+serverName + "/zalrorex");
	this.ldaphost=ldaphost;
	this.ldapport=ldapport;
	this.rootdn=rootdn;
	this.ldapauthentication=ldapauthentication;
        this.ldappasswd=ldappasswd;
        // A temporary LDAP connection is used only to read the root path, and the finally block
        // closes it even when getUserRootPath throws.
        usermanage user=new usermanage();
        user.connect(ldaphost,ldapport, rootdn,ldapauthentication,ldappasswd);
        try{
        this.path=user.getUserRootPath(username,fieldname);
        }finally{
        user.disConnect();
        }
        // Set only after the root path lookup succeeds, so a failed lookup leaves from null as
        // well as path.
        from=username+"@"+fieldname;

        }catch(LdapException ex){
            // Each handler rethrows the same exception unchanged, so callers see the original
            // type.
            throw ex;
        }catch (RemoteException ex) {
            throw ex;
        }catch (MalformedURLException ex) {
            throw ex;
        }catch (NotBoundException ex) {
            throw ex;
        }
    }
    
    /**
     * Sets only the remote stub; path, from and the LDAP settings stay null, so methods that build
     * paths or send mail need the full constructor.
     */
    public dirmanage(String serverName)  throws Exception{
        myServerObject =(FileServiceinterface) Naming.lookup("//"+serverName + "/zalrorex");
    }

    /**
     * Turns a caller-relative path into one under the user root: null becomes the text "null" via
     * String.valueOf, e.g. root "/mail/u1" and "inbox/a.eml" give "/mail/u1/inbox/a.eml", while
     * "inbox/../x" throws before any remote call.
     */
    private String userPath(String relative) throws IOException {
        String rel=String.valueOf(relative);
        String[] segments=rel.split("/");
        for(int i=0;i<segments.length;i++){
            // Only whole segments equal to ".." are rejected; a name such as "a..b" passes because
            // split keeps it as one segment.
            if(segments[i].equals("..")){
                throw new IOException("Path must stay under the user root: "+rel);
            }
        }
        // An empty relative path yields the root followed by "/", which is how the test code
        // addresses the whole mailbox.
        return path+"/"+rel;
    }

/**
*返回邮件文件文本内容,包括内部信息和所有附件
*@param fileName 邮件文件的名称
*@return  返回邮件文件内容按照byte数组返回
*@throws IOException
*@throws Exception
*/
    public byte[] viewmail(String fileName) throws IOException, Exception {
	    // Returns whatever byte array the remote service reads for the prefixed path.
	    return myServerObject.fileDownload(userPath(fileName));
    }

/**
*   创建相对于匹配根的指定路径的目录
*@param dirpath  要创建目录的路径
*@throws IOException
*@throws Exception
*/
    public boolean createdir(String dirpath) throws IOException, Exception {
	    return myServerObject.newDir(userPath(dirpath));
    }

/**
* 如果创建的路径为绝对路径，则调用此接口
* @param dirpath 要创建目录的路径
* @param flag 创建标记
* @throws IOException
* @throws Exception
*/
    public boolean createdir(String dirpath,String flag) throws IOException, Exception{
	    // The flag argument is not read; dirpath reaches the remote service as given, without the
	    // root prefix or the '..' check.
	    return myServerObject.newDir(dirpath);
    }

/**
*删除文件或者目录(相对路径)
*@param dirpath  要删除文件或者目录的路径，相对于匹配根的路径
*@param isDelete  1，直接删除，0移动到回收站目录
*@throws IOException
*@throws Exception
*/
    public boolean deletedir(String dirpath,int isDelete) throws IOException, Exception {
        // Checked before prefixing so that null, blank or "/" (after trimming, e.g. " / ") never
        // resolve to the user root itself.
        if(dirpath==null||dirpath.trim().equals("")||dirpath.trim().equals("/")){
            throw new Exception("Directory or file name should not be empty or /");
        }
	    // isDelete is forwarded untouched; per the Javadoc 1 deletes outright and 0 moves to the
	    // trash.
	    return myServerObject.delete(userPath(dirpath), isDelete);
    }

/**
*删除文件或者目录(绝对路径)
*@param dirpath  要删除文件或者目录的路径，绝对路径
*@throws IOException
*@throws Exception
*/
    public boolean deleteabsolutedir(String dirpath) throws IOException, Exception {
	    // Always passes 1, the direct-delete mode, with the path exactly as given.
	    return myServerObject.delete(dirpath, 1);
    }

/**
*拷贝目录(相对路径)
*@param sourcepath  原始目录的路径，相对路径，相对于匹配根的路径
*@param destpath  拷贝去的目录的路径，相对路径，相对于匹配根的路径
*@throws IOException
*@throws Exception
*/
    public boolean dircopy(String sourcepath, String destpath) throws IOException, Exception {
	    // Both paths are checked and prefixed before the remote call, so a '..' in either aborts
	    // the copy.
	    return myServerObject.copy(userPath(sourcepath), userPath(destpath));
    }

/**
*移动目录(相对路径)
*@param sourcepath  原始目录的路径，相对路径，相对于匹配根的路径
*@param destpath  移动到的目录的路径，相对路径，相对于匹配根的路径
*@throws IOException
*@throws Exception
*/
    public boolean dirmove(String sourcepath, String destpath) throws IOException, Exception {
	    return myServerObject.move(userPath(sourcepath), userPath(destpath));
    }

/**
*列出文件夹的所有子目录列表
*@param dirpath 要列出目录列表的路径,相对路径，相对于匹配根的路径
*@return  返回所有子目录列表，如果为空表示无子目录
*@throws IOException
*@throws Exception
*/
    public String[] dirList(String dirpath) throws IOException, Exception {
        return myServerObject.dirList(userPath(dirpath));
    }

/**
*列出目录下所有文件的相关信息和邮件的头信息(子邮件)
*@param dirpath 要列出目录文件信息的路径,相对路径，相对于匹配根的路径
*@return 返回一个二维字符串数组，0为文件的大小，1为邮件头信息(邮件的抄送用<CC>标识)(发件箱以<TO>标识)
*@throws IOException
*@throws Exception
*/
    public String[][] fileheadList(String dirpath) throws IOException, Exception {
	return myServerObject.fileList(userPath(dirpath));
    }

/**
*重新命名下filename文件为重新命名后的文件名newname（相对路径）
*@param oldname 原文件名字，相对路径，相对于匹配根的路径
*@param newname 重新命名后的文件名字，相对路径，相对于匹配根的路径
*@throws IOException
*@throws Exception
*/
    public boolean dirRename(String oldname,String newname) throws IOException, Exception{
	    return myServerObject.reName(userPath(oldname),userPath(newname));
    }

/**
*修改用户的密码
*@param username 用户的登陆名
*@param fieldname 用户的domain
*@param password 用户修改后的密码
*@throws LdapException 连接认证服务器异常
*/
    public boolean changepassword(String username,String fieldname,String password) throws LdapException{
        // Uses the stored LDAP settings, so this needs the full constructor; the finally block
        // disconnects whether or not the change succeeds.
        usermanage user=new usermanage();
        user.connect(ldaphost, ldapport, rootdn, ldapauthentication,ldappasswd);
        try{
	    return user.changepasswordforadmin(username,fieldname, password);
        }finally{
            user.disConnect();
        }
    }

/**
*验证用户的合法性
*@param username 用户的登陆名
*@param domain 用户的domain
*@param password 用户的密码
*@throws IOException
*@throws Exception
*/
    public boolean login(String username,String domain,String password) throws IOException,Exception{
	   usermanage user=new usermanage();
           user.connect(ldaphost, ldapport, rootdn, ldapauthentication,ldappasswd);
           try{
              // verifyuser takes password before domain, the reverse of this method's parameter
              // order.
              return user.verifyuser(username, password, domain);
           }finally{
              user.disConnect();
           }
    }

/**
*注销用户
*@throws LdapException 连接认证服务器异常
*/
    public void disconnect() throws LdapException{
        // Only clears local references; no remote or LDAP session is closed here.
        myServerObject=null;
        path=null;
        username=null;
        fieldname=null;
        from=null;
    }

/**
*检查邮件是否已经回执
*@param filename 要检查的文件名，相对路径，相对于匹配根的路径
*@throws IOException
*@throws Exception
*/
    public String checkre(String filename) throws IOException, Exception{
	return myServerObject.checkre(userPath(filename));
    }

/**
*邮件搜索
*@param relatepath  相对路径，相对于匹配根的路径
*@param subject  要搜索邮件的主题
*@param from   要搜索邮件的发件人
*@param timeSearch  是否进行时间搜索
*@param start  要搜索的开始时间
*@param end  要搜索的结束时间,
*@param readtag  标记提供多种情况,包括READ-YES READ-NO READALL
*@throws IOException
*@throws Exception
*/
    public ArrayList searchmail(String relatepath,String subject,String from,boolean timeSearch,Date start,Date end,String readtag) throws IOException, Exception {
    	return myServerObject.searchmail(userPath(relatepath),subject,from,timeSearch,start,end,readtag);
    }

/**
*发送回执(回执为系统功能)
*@param to 邮件接收方
*@param subject 邮件主题
*@param text  邮件的正文内容(主要是邮件头部信息)
*@param logger   记录回执的时间
*@throws Exception
*/
    public void sendreceipt(String to,String subject,String text,Logger logger) throws Exception{
	// Type 1 with no cc, bcc or attachment: a plain send without a receipt request, going to one
	// recipient.
	transfermail(subject,text,new String[]{to},null,null,null,1,logger);
    }

/**
*发送邮件(用默认的发件箱和草稿箱地址)
*@param subject 邮件主题
*@param text 邮件正文内容
*@param to 接收方邮件地址[],必须填写，不能为空或者null,地址必须为合法的邮件地址ex：test@test.com
*@param cc 抄送方邮件地址[]  ex：test@test.com,test1@test.com.可以为null
*@param bcc 密送方邮件地址[]  ex：test@test.com,test1@test.com.可以为null.
*@param attachment 邮件附件的文件路径,可以为null
*@param type 1、2、3  分别表示普通邮件：1，接收邮件需要回执：（1<<1），放入草稿箱（1<<2）
*@param flag 可以按照以上标志的按位加组合表示 ex：需要回执并发邮件type1=1<<1|1<<0=3
*@return 如果有发送失败的接收地址,变会返回该地址对应的异常。如果都成功,返回null.返回的二维数组第一维为错误的接收地址，第二位为对应的异常。
*@throws MessagingException
*@throws UnsupportedEncodingException
*@throws RemoteException
*@throws IOException
*@throws AddressException
*/
    public String[][] transfermail(String subject,String text,String[] to,String[] cc,String[] bcc,String[] attachment,int flag) throws AddressException, MessagingException,UnsupportedEncodingException,RemoteException, IOException{
	// The parameter named flag is the type bit mask; this overload only adds a null logger.
	return transfermail(subject, text, to, cc, bcc, attachment, flag,null);
    }

/**
*发送邮件(用默认的发件箱和草稿箱地址)
*@param subject 邮件主题
*@param text 邮件正文内容
*@param to 接收方邮件地址[],必须填写，不能为空或者null,地址必须为合法的邮件地址ex：test@test.com
*@param cc 抄送方邮件地址[]  ex：test@test.com,test1@test.com.可以为null
*@param bcc 密送方邮件地址[]  ex：test@test.com,test1@test.com.可以为null.
*@param attachment 邮件附件的文件路径,可以为null
*@param type 1、2、3  分别表示普通邮件：1，接收邮件需要回执：（1<<1），放入草稿箱（1<<2）
*@param flag 可以按照以上标志的按位加组合表示 ex：需要回执并发邮件type1=1<<1|1<<0=3
*@param logger  记录日志信息的log4j
*@return 如果有发送失败的接收地址,变会返回该地址对应的异常。如果都成功,返回null.返回的二维数组第一维为错误的接收地址，第二位为对应的异常。
*@throws MessagingException
*@throws UnsupportedEncodingException
*@throws RemoteException
*@throws IOException
*@throws AddressException
*/
    public String[][] transfermail(String subject,String text,String[] to,String[] cc,String[] bcc,String[] attachment,int type,Logger logger) throws AddressException, MessagingException,UnsupportedEncodingException,RemoteException, IOException{
    if(logger!=null){logger.info("["+subject+"] tranfer mail start.....");}
    if(debug)System.out.println("["+subject+"] tranfer mail start.....");
        javax.mail.Session session = null;
        // The session is built from JVM system properties with no authenticator; it is used only
        // to construct and serialize the message, which the remote service delivers.
        java.util.Properties props = System.getProperties();

        session = javax.mail.Session.getInstance(props, null);

        MimeMessage msg = new MimeMessage(session);
        // Throws AddressException if from is null or malformed, so sending needs the full
        // constructor.
        msg.setFrom(new InternetAddress(from));
        if(logger!=null){logger.info("["+subject+"]set mail from address.");}
        if(debug)System.out.println("["+subject+"]set mail from address.");
        // to must be non-null; each entry is parsed strictly, and one bad address aborts the whole
        // send before anything reaches the server.
        InternetAddress[] toaddress = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            toaddress[i] =  new InternetAddress(to[i]);
        }
        msg.setRecipients(javax.mail.Message.RecipientType.TO, toaddress);
	if(logger!=null){logger.info("["+subject+"]set mail to addresses.");}
        if (cc !=null) {
            InternetAddress[] ccaddress = new InternetAddress[cc.length];
            for (int i = 0; i < cc.length; i++) {
                ccaddress[i] = new InternetAddress(cc[i]);
            }
            msg.setRecipients(javax.mail.Message.RecipientType.CC, ccaddress);
        }
	if(logger!=null){logger.info("["+subject+"]set mail cc address.");}
        // Bit 1 (value 2) asks for a read receipt by adding a Disposition-Notification-To header
        // pointing back at the sender; e.g. type 3 = 0b11 sets it, type 5 = 0b101 does not.
        if((type&(1<<1))==(1<<1)){
            msg.addHeader("Disposition-Notification-To", from);
        }
	// BCC headers go into the stored message only when bit 0 (value 1) is clear, e.g. type 4
	// writes them and type 3 does not; the bcc array is still passed to the remote call below.
	if(((type&(1<<0))!=(1<<0))&&(bcc!=null)){
            InternetAddress[] bccaddress = new InternetAddress[bcc.length];
            for (int i = 0; i < bcc.length; i++) {
                bccaddress[i] = new InternetAddress(bcc[i]);
            }
            msg.setRecipients(javax.mail.Message.RecipientType.BCC, bccaddress);
	}
        // The subject's bytes in the platform default charset are read as gb2312 and then written
        // as a Base64 "B" encoded-word in gb2312.
        msg.setSubject(MimeUtility.encodeText(new String(subject.getBytes(), "gb2312"), "gb2312", "B"));
        
        // With attachments the body becomes multipart: the text part first, then one part per file
        // path in array order; without them the message is single-part plain text.
        if (attachment != null) {
            javax.mail.Multipart mp = new MimeMultipart();
            MimeBodyPart mbp1 = new MimeBodyPart();
            mbp1.setDataHandler(new DataHandler(text, "text/plain;charset=gb2312"));
            mp.addBodyPart(mbp1);
            for (int i = 0; i < attachment.length; i++) {
                FileDataSource fds=new FileDataSource(attachment[i]);
		MimeBodyPart bmp = new MimeBodyPart();
               	bmp.setDataHandler(new DataHandler(fds));
                // The attachment name is the file's base name from FileDataSource, encoded the
                // same way as the subject; a missing file only fails later, when writeTo reads the
                // data.
                bmp.setFileName(MimeUtility.encodeText(new String(fds.getName().getBytes(), "gb2312"), "gb2312", "B"));
                mp.addBodyPart(bmp);
            }
            msg.setContent(mp);
	    if(logger!=null){logger.info("["+subject+"]set mail attachments.");}
        }else{
            msg.setText(text);
        }

        msg.setSentDate(new Date());
        // writeTo serializes headers and body, reading any attachment files at that point, so the
        // remote service receives the complete message bytes.
        java.io.ByteArrayOutputStream ba = new java.io.ByteArrayOutputStream();
        msg.writeTo(ba);
	byte[] content=ba.toByteArray();
	
        // Reads to[0], so with debug on an empty to array throws here after the message is already
        // built.
        if(debug)System.out.println("transfermail: from "+from+" to "+to[0]+" with flag "+type);
        // Recipients travel separately from the message bytes; the result holds one failed address
        // and its error per row, or null when all succeed.
        String[][] ret=myServerObject.transfermail(content,from,to,cc,bcc,type);
	ba.flush();
	ba.close();
	content=null;
        if(logger!=null){logger.info("["+subject+"] mail send success.");}
        if(debug)System.out.println("["+subject+"] mail send success.");
	return ret;
    }

/**
*发送信息到服务端编写的客户定制传送系统中，文件文本内容采用相对路径
*@param filename 要传输的文件名字,相对于匹配根的路径
*@param to 表示用户数据推送给某个人接收相关数据去做推送接口的开发
*@throws IOException
*@throws Exception
*/
    public void TransmitMail(String filename,String[] to) throws Exception{
	myServerObject.TransmitMail(userPath(filename),from,to);
    }

/**判断是否为邮件的附件
 * @param part 邮件的组成部分，文本或者附件
 * @return 判读到是附件返回true，否则返回false
 * @throws javax.mail.MessagingException
 */    
	public boolean isAttachPart(Part part)throws javax.mail.MessagingException{
		// Only a disposition of exactly "attachment" or "inline" counts (case-sensitive); a null
		// or other disposition returns false.
		try{
			//只有不是邮件的主体内容则为附件
			if(part.getDisposition()!=null&&(part.getDisposition().equals("attachment")||part.getDisposition().equals("inline"))){
					return true;
			}else{
				return false;
			}
		}catch(Exception e){
			// Any failure while reading the disposition is treated as an attachment rather than
			// propagated.
			return true;
		}
	}
/**
*获取目录下的邮件数量
*@param dirpath 匹配根下面邮件所在的路径
*@param index ”i“为收件箱，”s“为发件箱,”d“为草稿箱
*@throws Exception
*@throws IOException
*/
        public int getTotalMails(String dirpath,String index)throws IOException, Exception{
            // index picks the mailbox kind ("i", "s" or "d" per the Javadoc) and is passed through
            // unchanged with the prefixed path.
            return this.myServerObject.getTotalMailNum(userPath(dirpath), index);
        }

/**分页显示邮件信息
*@param dirpath 匹配根下面邮件所在的路径
*@param page 要列出第几页的邮件信息
*@param sortField  标记在列出邮件信息时根据头信息中哪个信息部分进行排序,0-FILENAME、1-DATE、2-SIZE、3-FROM、4-SUBJECT
*@param mode 标记在列出邮件信息时的排序模式,true-升序，false-降序
*@param count 标记每页邮件信息列出的邮件数量
*@param index ”i“为收件箱，”s“为发件箱,”d“为草稿箱
*@return 返回一个二维字符串数组，0为文件的大小，1为邮件头信息(邮件的抄送用<CC>标识)(发件箱以<TO>标识)，2为文件的文件名，可以用于查阅该文件的全部内容
*@throws IOException
*@throws Exception
*/
    public String[][] fileHeadPage(String dirpath,int page,int sortField,boolean mode,int count,String index) throws IOException, Exception {
	return myServerObject.fileHeadPage(userPath(dirpath),page,sortField,mode,count,index);
    }

/**
*获取某个目录的大小
*@param dirpath 要获取大小的目录路径，相对路径相对于匹配根下面的路径
*@return 返回该目录的byte为单位的大小
*@throws Exception
*/
    public long getDirSize(String dirpath) throws Exception{
	return myServerObject.getDirSize(userPath(dirpath));
    }

/**   
*获取某个匹配根下面几个具体目录下面的大小
*@param dirpaths 要获取目录大小的路径数组
*@return 返回路径数组个数的byte为单位的目录大小,按照顺序如传入的路径顺序
*@throws Exception
*/
    public long[] getDirSize(String[] dirpaths) throws Exception {
	// All paths are validated before the remote call, so one '..' entry throws and no sizes are
	// fetched; results keep the input order.
	String[] paths=new String[dirpaths.length];
	for(int i=0;i<dirpaths.length;i++){
	    paths[i]=userPath(dirpaths[i]);
	}
	return myServerObject.getDirSize(paths);
    }

/**
 *  用于确定两个主机之间的相关信息是否相同
*@return 如果需要进行相关的信息同步则返回true，否则返回false
*@throws Exception
 */
    public boolean needFlush() throws Exception{
	// Sends the absolute root, not a prefixed relative path, so this needs the full constructor.
	return myServerObject.needFlush(path);
    }

/**
 * 两个主机之间的信息同步
*@throws Exception
 */
    public void flush() throws Exception{
	myServerObject.rsync(path);
    }


    public static void main(String[] args){
        // Expects the server host and a user address; any further arguments are ignored here.
        if(args==null||args.length<2){
            System.out.println("Arguments: Mail_Server_IP User_Mail_Address [to [to]...]");
            System.exit(-1);
        }
        System.out.println(args[0]);
        String IP=args[0];
        String domainname=args[1].substring(args[1].indexOf("@")+1);
        String username=args[1].substring(0,args[1].indexOf("@"));
        String[] tos={"user001","user002","user003","user004","user004","user006","user007","user008","user009","user010","user011","user012","user013","user014","dev","user016","user017","user018","user019","user020","user021","user022","user023","user024","user025","user026","user027","user028","user029","user030","user031","user032","user033","user034","user035","user036","user037","user038","user039","user040","user041","user042","user043","user044","user045","user046","user047","user048","user049","user050","user051","user052","user053","user054","user055","user056","user057","user058","user059","user060","user061","user062","user063","user064","user065","user066","user067","user068","user069","user070","user071","user072","user073","user074","user075","user076","user077","user078","user079","user080","user081","user082","user083","user084","user085","user086","user087","user088","user089","user090","user091","user092","user093","user094","user095","user096","user097","user098","user099","user100","user101"};
        // Replaces the longer list, so recipients come only from these three entries; tos[i+c]
        // stays in range while threadCount + maxTo - 1 is at most 3.
        tos=new String[]{"dev","dev","dev"};

        try{
            int threadCount=2;
	    int minTo=1;int maxTo=2;
	    dirmanage d=new dirmanage(IP);
            BatchTestMail[] t=new BatchTestMail[20];
	    for(int i=0;i<threadCount;i++){
	        // Random value 0..maxTo, raised to at least minTo: with minTo 1 and maxTo 2, a draw of
	        // 0 becomes 1, 1 stays 1 and 2 stays 2.
	        int toCount=(int)(Math.random()*(maxTo+1));
	        if(toCount<minTo)toCount+=minTo;

		String[] toss=new String[toCount];
		for(int c=0;c<toCount;c++){
		  toss[c]=tos[i+c]+"@"+domainname;
		}
		// BatchTestMail is an inner class, so it needs an outer instance; d exists only for that,
		// and each thread builds its own fully connected dirmanage.
		t[i]=d.new BatchTestMail(IP,domainname,username,toss,2);
		t[i].setAttachFile("/fileservice_v2.jar");
	        System.out.println("Send to "+toCount+" users thread started......");
                t[i].start();
	    }

	    // Initial wait of threadCount*maxTo*500 ms, here 2*2*500 = 2000 ms, before polling begins.
	    Thread.sleep(threadCount*maxTo*500);
            boolean allok=false;
	    while(!allok){
	        Thread.sleep(2000);
	        allok=true;
	        // Scans all 20 slots, though only the first threadCount are filled; a finished thread
	        // is reported once and its slot nulled, and the loop ends when no slot holds a live
	        // thread.
	        for(int i=0;i<20;i++){
	            if(t[i]!=null&&!t[i].isAlive()){
	                System.out.println("result["+i+"]: "+t[i].result+" total cost "+t[i].getCost());
	                t[i]=null;
                    }else if(t[i]!=null&&t[i].isAlive()){
                        allok=false;
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * One send run per thread, timed from the start of run() to after cleanup; result holds the
     * failed-recipient rows, or null if nothing was sent or an exception occurred.
     */
    class BatchTestMail extends Thread{
      String[] tos=null;
      String IP=null;
      String domainname=null;
      String username=null;
      int flag=0;
      String attachfile=null;
      String[][] result=null;
      boolean showTotalSize=false;

      long start,end;
      BatchTestMail(String IP,String domainname,String username,String[] tos,int flag){
         this.tos=tos;this.IP=IP;
         this.domainname=domainname;
         this.username=username;
         this.flag=flag;
      }

      public void setAttachFile(String file){
         this.attachfile=file;
      }

      // 根据当前时间选取一个字符作为测试邮件的主题
      private String getTestSubject(){
        // Picks one entry of the word table from the current time to vary test subjects.
        String[] word={"中","Q","B","b","c","文","-","4","9","好"};
        int index=0;
        String subject="";
        // Shift counts use only the low 5 bits, e.g. index 37 gives 37>>5 = 1 and 1%10 = 1; a
        // negative value such as -7 gives -7>>25 = -1, -1%10 = -1, and abs makes it 1, so the
        // index stays within 0..9.
        index=(int)System.currentTimeMillis();index=(index>>index)%10;if(index<0)index=Math.abs(index);
        subject+=word[index];
        return subject;
      }

      public void run(){
        this.start=System.currentTimeMillis();
        dirmanage test=null;
        String subject="";
        try{
           // Uses the server host for both RMI and LDAP, with LDAP on port 389 and simple
           // authentication.
           test=new dirmanage(IP,username,domainname,IP,389,"cn=root,o=mail.example,c=ch","simple","CHANGE_ME");

           if(test.needFlush()){
              System.out.println("Flush user mailbox .....");
              test.flush();
              System.out.println("Flush user mailbox OK.");
           }else{
              System.out.println("need not Flush user mailbox.");
           }
           if(showTotalSize){
              int mailcount=test.getTotalMails("","i");
              if(mailcount==0){
                 System.out.println("no mail under inbox.");
              }else{
                 System.out.println("find "+mailcount+" mails under inbox.");
              }
              System.out.println("DirSize = "+test.getDirSize(""));
           }

           // flag 1 sends type 0 (no bits set: no receipt, BCC allowed); flag 2 sends type 3 (bits
           // 0 and 1: receipt requested) with the optional attachment.
           if(flag==1){
                subject=getTestSubject();
                String[][] failedUsers=test.transfermail(subject+" 草稿","中文内容1",tos,null,null,null,0);
                System.out.println("save mail to draft box OK!");
                result=failedUsers;
           }else if(flag==2){
                subject=getTestSubject();
                // With no attachment set, null selects the plain-text branch of transfermail.
                String[] attch=(attachfile!=null)?new String[]{attachfile}:null;
                String[][] failedUsers=test.transfermail(subject+" 发送并需要回执","中文内容2",tos,null,null,attch,3);
                System.out.println("Send mail with need_notification  OK!");
                result=failedUsers;
           }else{
                System.out.println("Nothing to send.");
                result=null;
           }

        }catch (Exception ex) {ex.printStackTrace();result=null;
        }finally{
            // disconnect only clears fields, so the catch is for its declared exception type.
            if(test!=null){try{test.disconnect();  }catch (LdapException ex1) {ex1.printStackTrace();}}
        }
        // Recorded after cleanup, so getCost includes connection setup, optional flush, sending
        // and disconnect.
        this.end=System.currentTimeMillis();
      }
      public long getCost(){return end-start;}
    }

    public static void testmain(String[] args){
        if(args==null||args.length<2){
            System.out.println("Arguments: Mail_Server_IP User_Mail_Address [to [to]...]");
            System.exit(-1);
        }
        System.out.println(args[0]);
        String IP=args[0];
        String domainname=args[1].substring(args[1].indexOf("@")+1);
        String username=args[1].substring(0,args[1].indexOf("@"));
        String[] tos=null;
	int page=1;
        if(args.length>2){
           // Recipients are the arguments after the first two; with exactly two arguments tos
           // stays null and the first transfermail call throws into the catch below.
           tos=new String[args.length-2];
           for(int i=2;i<args.length;i++){
               tos[i-2]=args[i];
           }
        }

	dirmanage test=null;
	int index=3;
	String subject="";
	String[] word={"中","Q","B","b","c","文","-","4","9","好"};
        try{
            test=new dirmanage(IP,username,domainname,IP,389,"cn=root,o=mail.example,c=ch","simple","CHANGE_ME");
            // Same time-based index as getTestSubject; two picks in the same millisecond select
            // the same character.
            index=(int)System.currentTimeMillis();index=(index>>index)%10;if(index<0)index=Math.abs(index);
	    subject+=word[index];
            index=(int)System.currentTimeMillis();index=(index>>index)%10;if(index<0)index=Math.abs(index);
	    subject+=word[index];

	     if(test.needFlush()){
	          System.out.println("Flush user mailbox .....");
              test.flush();
		      System.out.println("Flush user mailbox OK.");
          }else{
	          System.out.println("need not Flush user mailbox.");
	      }
	      int inboxcount=test.getTotalMails("","i");
	      if(inboxcount==0){
	          System.out.println("no mail under inbox.");
              }else{
                  System.out.println("find "+inboxcount+" mails under inbox.");
              }
              System.out.println("DirSize = "+test.getDirSize(""));
	     test.transfermail(subject+" 草稿","中文内容1",tos,null,null,null,0);
	     System.out.println("save mail to draft box OK!");
             subject="";index=4;
             index=(int)System.currentTimeMillis();index=(index>>index)%10;if(index<0)index=Math.abs(index);
	     subject+=word[index];
             index=(int)System.currentTimeMillis();index=(index>>index)%10;if(index<0)index=Math.abs(index);
	     subject+=word[index];
             test.transfermail(subject+" 发送并需要回执","中文内容2",tos,null,null,new String[]{"/fileservice_v2.jar"},3);
	     System.out.println("Send mail with need_notification  OK!");

             subject="";index=6;
             index=(int)System.currentTimeMillis();index=(index>>index)%10;if(index<0)index=Math.abs(index);
	     subject+=word[index];
             index=(int)System.currentTimeMillis();index=(index>>index)%10;if(index<0)index=Math.abs(index);
             subject+=word[index];

	     // Type 5 = 0b101 sets bits 0 and 2, so no receipt header and BCC is left out of the
	     // message.
	     String[][] fu=test.transfermail(subject+" 发送并保存到发件箱","中文内容3 没有附件",tos,null,null,null,5);
	     if(fu==null){
			 System.out.println("Send mail and save to sent box OK!");
	     }else{
			 System.out.println("Send mail to the following users failed: "+fu);
	     }
	     subject="";index=8;
             index=(int)System.currentTimeMillis();index=(index>>index)%10;if(index<0)index=Math.abs(index);
	     subject+=word[index];
             index=(int)System.currentTimeMillis();index=(index>>index)%10;if(index<0)index=Math.abs(index);
             subject+=word[index];
	     // Type 7 sets all three bits, adding the receipt header on top of type 5.
	     test.transfermail(subject+" 发送并保存到发件箱，同时要求回执","中文内容4",tos,null,null,new String[]{"/fileservice_v2.jar"},7);
	     System.out.println("Send mail and save to sent box with need_notification OK!");

             System.out.println("============================");
	     System.out.println("getDirSize: "+test.getDirSize(""));
	     System.out.println("getTotalMails: "+test.getTotalMails("",""));
	     System.exit(-1);
	     String[] dirs=test.dirList("");
	     System.out.println("Dirs under /");
	     for(int i=0;i<dirs.length;i++){
                 System.out.println("["+i+"]: "+dirs[i]);
             }

             System.out.println("============================");

	     System.out.println("Dirs under mailbox ");
             for(int i=0;i<dirs.length;i++){
                 System.out.println("["+i+"]: "+dirs[i]);
             }

             System.out.println("============================");
             // Results are column-major: files[0] sizes, files[1] header text, files[2] file
             // names, all indexed by the same mail number.
             String[][] files=test.fileheadList("");
	     if(files!=null){
                 System.out.println("ALL Mails under mailbox (Total "+files[0].length+"): ");
                 for(int i=0;i<files[0].length;i++){
                     System.out.println("-----------------");
                     System.out.println("["+i+"] FN="+files[2][i]+" Size="+files[0][i]+" Head=\n"+files[1][i]);
                 }
		 System.out.println("============================");
	     }else{
	         System.out.println("this user has no mail.");
	     }

             int mailcount=0;
             mailcount=test.getTotalMails("","s");
	     if(mailcount==0){
	         System.out.println("no mail in sent box.");
	     }else{
	         page=1;
                 // Page 1, sort code 0, ascending, 5 per page from the "s" mailbox; the sort code
                 // meanings are the ones listed in fileHeadPage's Javadoc.
                 files=test.fileHeadPage("",page,0,true,5,"s");
		 if(files!=null){
	             System.out.println(mailcount+" Mails under sent. Here list first page, 5 mails per page with mode=true and sort by DATE: ");
                     for(int i=0;i<files[0].length;i++){
                         System.out.println("-----------------");
                         System.out.println("["+i+"] FN="+files[2][i]+" Size="+files[0][i]+" Head=\n"+files[1][i]);
                     }
		 }else{
		     System.out.println("ERROR, Should has mail in sent box.");
		 }
		 System.out.println("============================");

                 // Moves to page 2 only when more than 4 mails exist, i.e. when a second page of 4
                 // has content.
                 if(mailcount>4)page=2;
                 files=test.fileHeadPage("",page,1,false,4,"s");
		 if(files!=null){
	             System.out.println(mailcount+" Mails under sent. Here list page "+page+", 4 mails per page with mode=true and sort by SIZE: ");
                     for(int i=0;i<files[0].length;i++){
                         System.out.println("-----------------");
                         System.out.println("["+i+"] FN="+files[2][i]+" Size="+files[0][i]+" Head=\n"+files[1][i]);
                     }
		 }else{
		     System.out.println("ERROR, Should has mail in sent box.");
		 }
		 
		 
		 //删除发件箱的邮件，测试删除文件夹的回收站功能
		if(mailcount>15){
		   // Steps by two: entry i goes to the trash (mode 0) and entry i+1 is deleted outright
		   // (mode 1), using the file names from column 2.
		   for(int i=0;i<files[0].length;i+=2){
	             System.out.println("--------delete mail in sentbox---------");
		     System.out.println("move "+files[2][i]+" to TRASH "+test.deletedir(files[2][i],0));
             System.out.println("DELETE "+files[2][i+1]+" "+test.deletedir(files[2][i+1],1));
	       }     
		 }
		 System.out.println("============================");
	     }

             mailcount=test.getTotalMails("","d");
	     if(mailcount==0){
	         System.out.println("No mail under draft box ");
	     }else{
                 files=test.fileHeadPage("",1,3,true,5,"d");
		 if(files!=null){
	             System.out.println(mailcount+" Mails under draftbox. Here list first page, 5 mails per page with mode=true and sort by FROM: ");
                     for(int i=0;i<files[0].length;i++){
                         System.out.println("-----------------");
                         System.out.println("["+i+"] FN="+files[2][i]+" Size="+files[0][i]+" Head=\n"+files[1][i]);
                     }
		     System.out.println("============================");
		 }else{
		     System.out.println("ERROR, Should has mail.");
                 }

                 if(mailcount>4)page=2;
                 files=test.fileHeadPage("",page,4,false,4,"d");
                 if(files==null){
		       System.out.println("No mail under draft box ");
                 }else{
	             System.out.println(mailcount+" Mails under draftbox. Here list page "+page+",  4 mails per page with mode=false and sort by SUBJECT: ");
                     for(int i=0;i<files[0].length;i++){
                         System.out.println("-----------------");
                         System.out.println("["+i+"] FN="+files[2][i]+" Size="+files[0][i]+" Head=\n"+files[1][i]);
                     }
		     System.out.println("============================");
                 }
	     }
         }catch (Exception ex) {ex.printStackTrace();
         }finally{
		if(test!=null){try{test.disconnect();  }catch (LdapException ex) {ex.printStackTrace();}}
	 }
    }

}
