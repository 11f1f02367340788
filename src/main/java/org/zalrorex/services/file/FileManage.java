package org.zalrorex.services.file;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * This manages read and write operations on folders and e-mail files on a mail server.
 */
public class FileManage {
    /**
     * Lists files under the given directory, skipping subfolders and hidden files.
     * @param path full path to the directory
     * @return a names array of files under the given directory.
     * @throws IOException if the directory does not exist.
     */
    public String[] fileList(String path) throws IOException {
	File dir = new File(path);
	if (!dir.exists()) {
		throw new IOException("directory " + path + "does not exist.");
	}
	String[] temp = dir.list();
        ArrayList allFile = new ArrayList();
        for(int i=0, fileCount = temp.length; i<fileCount; i++) {
            File ft = new File(path+"/"+temp[i]);
            if(ft.isFile() && !ft.isHidden()) allFile.add(ft.getName());
        }
	return (String[]) allFile.toArray(new String[0]);
    }
    /**
     * Lists subfolders under the given directory.
     * @param path full path to the directory
     * @return a names array of subfolders under the given directory.
     * @throws IOException if the directory does not exist.
     */
    public String[] dirList(String path) throws IOException {
	File dir = new File(path);
	if (!dir.exists()) {
		throw new IOException("directory " + path + "does not exist.");
	}
	String[] temp = dir.list();
	for(int i=0, dirCount=temp.length; i<dirCount; i++) {
            File ft = new File(path+"/"+temp[i]);
            if(!ft.isDirectory()) {
                temp[i] = null;
            }
        }
        ArrayList allDir = new ArrayList();
        for(int i=0, o = temp.length; i<o; i++) {
            if(temp[i]!=null) allDir.add(temp[i]);
        }
	return (String[]) allDir.toArray(new String[0]);
    }
    /**
     * Create a new folder.
     * @param dirname full path to the directory
     * @return true if succeeds otherwise fals
     * @throws IOException if fail in create folder or the directory exists.
     */
    public boolean newDir(String dirname) throws IOException {
        File newdir = new File(dirname);
        if(newdir.exists()) {
            throw new IOException("directory "+dirname+" has existed.");
        } else {
            makedir(dirname);
        }
        return newdir.isDirectory();
    }
    /**
     * Gets the size of all files under the given directory. The size of attachments can be calculated.
     * @param path full path to the directory
     * @return the bytes of all files under the given directory.
     * 如果是目录返回所有邮件的字节，如果是邮件则返回邮件字节；
     */
    public long getDirSize(String path) {
        File dir = new File(path);
        long re = 0;
        if (!dir.exists()) {
		return -1;
	}
        String[] temp = dir.list();
        if (temp == null) {
            return dir.length();
        }
        for(int i=0; i<temp.length; i++) {
            File ft = new File(path+"/"+temp[i]);

            if(ft.isDirectory()) {
		re += getDirSize(path+"/"+temp[i]);
            } else if(!ft.isHidden()) {
                re += ft.length();
            }
        }
        return re;
    }
    /**
     * 获取数组中多个目录或者邮件的字节大小
     */
    public long[] getDirSize(String[] path) {
        long[] re = new long[path.length];
        for (int i=0; i<path.length; i++) {
            re[i] = getDirSize(path[i]);
        }
        return re;
    }
    public void makedir(String dirname) throws IOException {
        File newdir = new File(dirname);
        if(newdir.exists()) return;
        newdir.mkdirs();
        //change mod and owner
        String owner = "nobody";
        Runtime chg = Runtime.getRuntime();
        try {
            chg.exec (new String[] {"/bin/chown", "-R", owner + ".", newdir.getAbsolutePath()}).waitFor();
        } catch (InterruptedException e) {
            // No problem, continue
        }
        try {
            chg.exec (new String[] {"/bin/chmod", "-R", "711", newdir.getAbsolutePath()}).waitFor();
        } catch (InterruptedException e) {
            // No problem
        }
    }
    /**
     * Create a new file.
     * @param fname the full path to a new file.
     * @return true if file is created.
     * @throws IOException if the file exists or fail in creating a file.
     */
    public boolean newFile(String fname) throws IOException {
        File newfile = new File(fname);
        if(newfile.exists()) {
            throw new IOException("file "+fname+" has existed");
        }
        return newfile.createNewFile();
    }
    /**
     * Rename a folder.
     * @param oldname full path to the file or directory
     * @param newname is the new full path.
     * @return true if file renamed
     * @throws IOException if the folder does not exist.
     */
    public boolean reName(String oldname, String newname) throws IOException {
        File oldfile = new File(oldname);
        if(!oldfile.exists()) {
            throw new IOException("old file or directory "+oldname+" does not exist");
        }
        File newfile = new File(newname);
        return oldfile.renameTo(newfile);
    }
    /**
     * Deletes a e-mail or folder.
     * @param path path of the specified object.
     * @param flag 0 means that a file will be moved instead of being deleted.
     *             1 means that the specified object will be actually deleted.
     * @return true if deleted.
     * @throws IOException if the path does not exist or other error.
     */
    public boolean delete(String path, int flag) throws IOException {
        boolean status = false;
        File file = new File(path);
        if(!file.exists()) throw new IOException("file or directory "+path+" does not exist");
        if(file.isFile()) {
            if(flag==1) {
                status = file.delete();
            } else if(flag==0) {
                //将该文件改名为回收站文件(t开头)
                status = reName(path,path.substring(0,path.lastIndexOf("inbox")+5)+"/t"+file.getName().substring(1));
            } else {
                throw new IOException("\u975e\u6cd5\u7684\u53c2\u6570\uff0cflag\u53c2\u6570\u5fc5\u987b\u662f0\u6216\u80051");
            }
        } else if(file.isDirectory()) {
            String[] filelist = fileList(path);
            for(int i=0; i<filelist.length; i++) {
		status = delete(path+"/"+filelist[i],flag);
		if(!status) {
			throw new IOException("delete file "+filelist[i]+" failed");
		}
            }
            String[] dirlist = dirList(path);
            for(int i=0; i<dirlist.length; i++) {
		status = delete(path+"/"+dirlist[i],flag);
		if(!status) {
			throw new IOException("delete directory "+dirlist[i]+" failed");
                }
            }
            status = file.delete();
            if(!status) {
		throw new IOException("delete directory "+file.getName()+" failed. maybe has files");
            }
        }
        return status;
    }
    /**
    * Reads the whole file, each line followed by a newline.
    * @param path full path of the file
    * @return a String containing the file contents.
    * @throws IOException if fail to read.
    */
    public String read(String path) throws IOException {
        StringBuffer sb = new StringBuffer();
        File file = new File(path);
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String temp = br.readLine();
            while(temp!=null) {
                sb.append(temp+"\n");
                temp = br.readLine();
            }
        }
        return sb.toString();
    }
    /**
     * Writes a file with the input string.
     * @param path the given file path.
     * @param context is the String to be written.
     * @throws IOException if fail to write.
     */
    public void write(String path, String context) throws IOException {
        File file = new File(path);
        if(file.exists()) {
            // create a random access file stream to read from and write to the file
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // seek to the end of the random access file stream
            raf.seek(raf.length());
            // append the line to the file
            raf.write(context.getBytes());
            // close it to release any system resources associated with it
            raf.close();
        } else {
            OutputStreamWriter osw = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)));
            // use an output stream writer to write to the file
            osw.write(context, 0, context.length());
            // close the output stream writer to release any system resources associated with it
            osw.close();
        }
    }
    /**
     * Moves a folder to the specified subfolder.
     * @param oldpath full path of the folder.
     * @param newpath full path of the folder moved to.
     * @return true if a folder moved.
     * @throws IOException if the folder does not exist.
     */
    public boolean move(String oldpath, String newpath) throws IOException {
        File oldfile = new File(oldpath);
        File newfile = new File(newpath);
        if(!oldfile.exists()) {
            throw new IOException("source "+oldpath+"does not exist.");
        }
        if(!newfile.exists()) {
            throw new IOException("target "+newpath+" does not exist.");
        }
        if(newfile.isFile()) {
            throw new IOException("target "+newpath+" does not a directory.");
        }
        boolean result = false;
        if (copy(oldpath, newpath)) {
            result = delete(oldpath, 1);
        }
        return result;
    }
    /**
     * Copies a folder with its subfolder or a e-mail to the specified subfolder.
     * @param oldpath full path of the folder.
     * @param newpath full path of the folder copied to.
     * @return true if a folder copied.
     * @throws IOException if the folder does not exist.
     */
    public boolean copy(String oldpath, String newpath) throws IOException {
        boolean tag = false;
        File oldfile = new File(oldpath);
        File newfile = new File(newpath);
        if(oldfile.isDirectory()) {
            if(newfile.isFile()) {
		throw new IOException("can't copy directory to fiile");
            }
            String[] filelist = fileList(oldpath);
            for(int i=0; i<filelist.length; i++) {
		tag = copy(oldpath+"/"+filelist[i],newpath+"/"+filelist[i]);
		if(!tag) {
                    throw new IOException("copy file "+filelist[i]+" failed");
		}
            }
            String[] dirlist = dirList(oldpath);
            for(int i=0; i<dirlist.length; i++) {
		newDir(newpath+"/"+dirlist[i]);
		tag = copy(oldpath+"/"+dirlist[i],newpath+"/"+dirlist[i]);
		if(!tag) {
                    throw new IOException("copy directory"+dirlist[i]+" failed");
		}
            }
            if(filelist.length==0 && dirlist.length==0)
                tag = true;
        } else if(oldfile.isFile()) {
            if(!newfile.isDirectory()) {
                //ouput file here
                try (FileInputStream fis = new FileInputStream(oldpath);
                        FileOutputStream fos = new FileOutputStream(newpath)) {
                    byte[] buf = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = fis.read(buf)) != -1) {
                        fos.write(buf,0,bytesRead);
                    }
                    fos.flush();
                }
                tag = true;
                return tag;
            } else {
                //do it again
                newpath += "/"+oldfile.getName();
                tag = copy(oldpath,newpath);
                if(!tag) {
                    throw new IOException("copy file"+oldfile.getName()+" failed");
                }
            }
        }
        return tag;
    }
    /**
     * Returns the parent path of a file .
     * @param path full path of a file.
     * @return the parent path of file.
     * @throws IOException if the path does not exist.
     */
    public String getParentPath(String path) throws IOException {
        File f = new File(path);
        if(!f.exists()) {
            throw new IOException("path "+path+" does not exist");
        }
        return f.getParent();
    }
    /**
     * 下载附件
     * @param filename 附件的路径
     * @return byte数组
     * @exception IOException When file can not be read.
     */
    public byte[] fileDownload(String filename) throws IOException {
        byte a[]=null;
        File ft = new File(filename);
        if(ft.exists() && ft.isFile() && !ft.isHidden()) {
            FileInputStream is = new FileInputStream(ft);
            a = new byte[is.available()];
            is.read(a);
            is.close();
        }
        return a;
    }
    /**
     * 下载邮件、收件箱、已发送、被拒绝<br>
     * 注意：filepath不包含file名称
     */
    public String[] fileheadDownload(String filepath, String filename) throws IOException {
        String file = filepath+"/"+filename;
        File ft = new File(file);
        String[] re = new String[2];
        if(ft.exists() && ft.isFile() && !ft.isHidden()) {
            BufferedReader in = new BufferedReader(new FileReader(ft));
            StringBuffer input = new StringBuffer("");
            String s = null;
            while ((s = in.readLine()) != null && s.equals("") == false) {
		input.append(s+"\r\n");
            }
            re[0] = String.valueOf(ft.length());
            re[1] = new String(input);
            in.close();
            return re;
        } else
            return null;
    }
    /**
    * 判断是否有要求回执字段，如果有，返回回执字段内容，否则返回空字符串；文件不存在时为NULL
    */
    public String checkre(String filename) throws IOException {
        File ft = new File(filename);
        if(ft.exists() && ft.isFile()) {
            BufferedReader in = new BufferedReader(new FileReader(ft));
            String s = null;
            while (((s = in.readLine()) != null) && (s.lastIndexOf("Disposition-Notification-To:") == -1) && (!s.equals(""))) {
            }
            in.close();
            if(s == null || s.equals("")) {
                return "";
            } else {
                return s.substring(28,s.length());
            }
        } else
            return null;
    }
    /**
    * 邮件搜索
    * @param date false不按时间搜索，true按时间搜索
    */
    public ArrayList searchmail(String path, String subject, String from, boolean date, Date startdate, Date enddate, String readtag) throws IOException, Exception {
	Session session = null;
        Properties props = System.getProperties();
        session = Session.getInstance(props, null);
	File dir = new File(path);
	if (!dir.exists()) {
            throw new IOException("path "+path+" does not exist");
	}
	String[] temp = dir.list();
        ArrayList allFile = new ArrayList();
        for(int i=0, fileCount = temp.length; i<fileCount; i++) {
            File ft = new File(path+"/"+temp[i]);
            if(ft.isFile() && !ft.isHidden()) {
                FileInputStream fin = new FileInputStream(ft);
                MimeMessage msg;
                try {
                    msg = new MimeMessage(session, fin);
                } finally {
                    fin.close();
                }
                boolean continuetag = false;
                //判断发件人是否匹配
                if(from.equals("") || msg.getFrom()[0].toString().equals(from)) {
                    continuetag = true;
                } else {
                    continuetag = false;
                }
                
                if(continuetag && (subject.equals("") || subject.equals(msg.getSubject()))) {
                    continuetag = true;
                } else {
                    continuetag = false;
                }
                
                if(continuetag && (readtag.equals("") || ft.getName().substring(1,2).equals(readtag))) {
                    //判断是否阅读过的
                    continuetag = true;
                } else {
                    continuetag = false;
                }

                if(continuetag && date) {
                    //判断是否在日期中
                    if(msg.getSentDate().after(startdate) && msg.getSentDate().before(enddate)) {
                        continuetag = true;
                    } else {
                        continuetag = false;
                    }
                } else if(continuetag && !date) {
                    continuetag = true;
                } else {
                    continuetag = false;
                }

                if(continuetag) {
                    String a[]= new String[3];
                    a[0] = ft.getName();
                    a[1] = fileheadDownload(path,a[0])[0];
                    a[2] = fileheadDownload(path,a[0])[1];
                    allFile.add(a);
                }
            } else if(ft.isDirectory()) {
                ArrayList dirresult = searchmail(path+"/"+ft.getName(), subject, from, date, startdate, enddate, readtag);
                for(int j=0; j<dirresult.size(); j++) {
                    allFile.add(dirresult.get(j));
                }
            }
        }
	return allFile;
    }

    /** 返回不分页时须显示的文件列表数目
     */
    public int getTotalMailNum(String dirpath,String index) throws IOException {
        return fileList(dirpath,index).length;
    }
    /** 排序
     * 参数mode为排序方式(true升序，false降序)
     * 参数sortField为排序字段（0按日期，1按大小）
     */
    public String[] sort(String path,String[] temp,int sortField,boolean mode) throws IOException {
        int k = temp.length;   //数组的大小
	long[] field = new long[k];
	for(int i=0; i<k; i++) {
            File a = new File(path+"/"+temp[i]);
            if(a.exists()) {
                if(sortField == 0) {
                    field[i] = a.lastModified();
                } else if(sortField == 1) {
                    field[i] = a.length();
                }
            } else {
                field[i] = 0;
            }
        }
        for(int j=k-1; j>0; j--) {
            for(int i=0; i<j; i++) {
                if(mode) {
                    if(field[i]>field[i+1]) {
                        long tempfield = field[i];
			field[i] = field[i+1];
			field[i+1] = tempfield;
			String exc = temp[i];
			temp[i] = temp[i+1];
			temp[i+1] = exc;
                    }
                } else {
                    if(field[i]<field[i+1]) {
                        long tempfield = field[i];
			field[i] = field[i+1];
			field[i+1] = tempfield;
			String exc = temp[i];
			temp[i] = temp[i+1];
			temp[i+1] = exc;
                    }
                }
            }
        }
        return temp;
    }
    /** 按mode（true升序，false降序）排序字段新，返回当前目录下要显示的邮件列表
     */
    public String[] sortByNew(String path,boolean mode,String index) throws IOException {
        String[] newfiles = fileList(path,index,"n");
        String[] oldfiles = fileList(path,index,"o");
        newfiles = sort(path,newfiles,0,mode);//按日期排序
        oldfiles = sort(path,oldfiles,0,mode);
        int k = newfiles.length+oldfiles.length;//总的文件数
	String[] re = new String[k];
        if(mode) {
            for(int i=0; i<k; i++) {
                if(i<oldfiles.length) {
                    re[i] = oldfiles[i];
                } else {
                    re[i] = newfiles[i-oldfiles.length];
                }
            }
            return re;
        } else {
            for(int i=0; i<k; i++) {
                if(i<newfiles.length) {
                    re[i] = newfiles[i];
                } else {
                    re[i] = oldfiles[i-newfiles.length];
                }
            }
            return re;
        }
    }
    /** 任意字段排序（不包括发件人/主题，新邮件），返回当前目录下要显示的邮件列表
     * 参数mode为排序方式(true升序，false降序)
     * 参数sortField为排序字段（0按日期，1按大小）
     */
    public String[] sortByOther(String path,boolean mode,int sortField,String index) throws IOException {
	String[] temp = fileList(path,index);
        temp = sort(path,temp,sortField,mode);
        return temp;
    }
    /**
     * 主调函数
     * 参数mode为排序方式(true升序，false降序)
     * 参数sortField为排序字段（0按日期，1按大小，2按新邮件，3按发件人，4按主题）
     * 参数count为每一页的邮件数
     * 参数index为邮件名的前缀
     */
    public String[] pages(String path,int page,int sortField,boolean mode,int count,String index) throws IOException {
	ArrayList re = new ArrayList();
	String[] temp = null;
        if(sortField==2) {
            temp = sortByNew(path,mode,index);
        } else if(sortField==3) {
            temp = sortByFrom(path,mode,index);
        } else if(sortField==4) {
            temp = sortByTitle(path,mode,index);
        } else {
            temp = sortByOther(path,mode,sortField,index);
        }
	//分页显示
	int k = temp.length;//总文件数
	int allpage=0;//总文件页数
	if(k%count==0) {
            allpage = k/count;
	} else {
            allpage = k/count+1;
	}
	if(page>allpage+1) {
	   throw new IOException("The page number("+page+") is larger than total pages("+allpage+").");
	}
	for(int i=(page-1)*count; i<page*count && i<k; i++) {
            re.add(temp[i]);
	}
        return (String[]) re.toArray(new String[0]);
    }
    /**
     * 不区分大小写sort by from
     * 参数mode为排序方式(true升序，false降序)
     */
    public String[] sortByFrom(String path, boolean mode, String index) throws IOException {
        String[] temp = null;
        String[] From = null;
        try {
            temp = fileList(path,index);//未分页的归档文件
            From = new String[temp.length];
            Session session = null;
            FileInputStream fin = null;
            MimeMessage message = null;
            Properties props = System.getProperties();
            session = Session.getInstance(props, null);
            for(int i=0; i<temp.length; i++) {
                fin = new FileInputStream(new File(path+"/"+temp[i]));
                try {
                    message = new MimeMessage(session, fin);
                } finally {
                    fin.close();
                }
                From[i] = message.getFrom()[0].toString();//获得发件人信息
            }
            int k = temp.length;   //数组的大小
            for(int j=k-1; j>0; j--) {
                for(int i=0; i<j; i++) {
                    if(mode) {
                        if(String.CASE_INSENSITIVE_ORDER.compare(From[i],From[i+1])>=0) {
                            String exc = temp[i];
                            String exc1 = From[i];
                            temp[i] = temp[i+1];
                            From[i] = From[i+1];
                            temp[i+1] = exc;
                            From[i+1] = exc1;
                        }
                    } else {
                        if(String.CASE_INSENSITIVE_ORDER.compare(From[i],From[i+1])<=0) {
                            String exc = temp[i];
                            String exc1 = From[i];
                            temp[i] = temp[i+1];
                            From[i] = From[i+1];
                            temp[i+1] = exc;
                            From[i+1] = exc1;
                        }
                    }
                }
            }
            //temp是排好序的文件名数组
            return temp;
        } catch(Exception ex) {
            throw new IOException("Sort by From error:"+ex.getMessage());
        }
    }
    /**
     * 不区分大小写，按邮件主题排序
     * 参数mode为排序方式(true升序，false降序)
     */
    public String[] sortByTitle(String path, boolean mode, String index) throws IOException {
        String[] temp = null;
        String[] subjects = null;
        try {
            temp = fileList(path,index);//未分页的归档文件
            subjects = new String[temp.length];
            Session session = null;
            FileInputStream fin = null;
            MimeMessage message = null;
            Properties props = System.getProperties();
            session = Session.getInstance(props, null);
            for(int i=0; i<temp.length; i++) {
                fin = new FileInputStream(new File(path+"/"+temp[i]));
                try {
                    message = new MimeMessage(session, fin);
                } finally {
                    fin.close();
                }
                subjects[i] = message.getSubject() == null ? "" : message.getSubject();//获得邮件主题，没有主题为空串
            }
            int k = temp.length;   //数组的大小
            for(int j=k-1; j>0; j--) {
                for(int i=0; i<j; i++) {
                    if(mode) {
                        if(String.CASE_INSENSITIVE_ORDER.compare(subjects[i],subjects[i+1])>=0) {
                            String exc = temp[i];
                            String exc1 = subjects[i];
                            temp[i] = temp[i+1];
                            subjects[i] = subjects[i+1];
                            temp[i+1] = exc;
                            subjects[i+1] = exc1;
                        }
                    } else {
                        if(String.CASE_INSENSITIVE_ORDER.compare(subjects[i],subjects[i+1])<=0) {
                            String exc = temp[i];
                            String exc1 = subjects[i];
                            temp[i] = temp[i+1];
                            subjects[i] = subjects[i+1];
                            temp[i+1] = exc;
                            subjects[i+1] = exc1;
                        }
                    }
                }
            }
            return temp;
        } catch(Exception ex) {
            throw new IOException("Sort by Subject error:"+ex.getMessage());
        }
    }
    public String[] fileList(String path,String index) throws IOException {
        //用户检索邮件用
        if(index==null)
            return fileList(path);
        File dir = new File(path);
	if (!dir.exists()) {
            throw new IOException("\u6307\u5b9a\u7684\u76ee\u5f55\u4e0d\u5b58\u5728");
	}
	String[] temp = dir.list();
        ArrayList allFile = new ArrayList();
        for(int i=0, fileCount = temp.length; i<fileCount; i++) {
            File ft = new File(path+"/"+temp[i]);
            if(ft.isFile() && !ft.isHidden() && temp[i].startsWith(index)) {
                allFile.add(ft.getName());
            }
        }
	return (String[]) allFile.toArray(new String[0]);
    }
    /**
     * 此方法返回指定目录下文件名第二个字符等于newtag的文件，newtag为null时返回全部文件（已读+未读）
     * 如果index=null，取全部文件，否则取以指定index开头的文件
    */
    public String[] fileList(String path,String index,String newtag) throws IOException {
        if(newtag==null)
            return fileList(path,index);
        ArrayList allFile = new ArrayList();
        File dir = new File(path);
	if (!dir.exists()) {
            throw new IOException("\u6307\u5b9a\u7684\u76ee\u5f55\u4e0d\u5b58\u5728");
	}
	String[] temp = dir.list();
        if(index !=null) {
            for(int i=0, fileCount = temp.length; i<fileCount; i++) {
                File ft = new File(path+"/"+temp[i]);
                if(ft.isFile() && !ft.isHidden() && temp[i].startsWith(index) && temp[i].substring(1,2).equals(newtag)) {
                    allFile.add(ft.getName());
                }
            }
        } else {
            for(int i=0, fileCount = temp.length; i<fileCount; i++) {
                File ft = new File(path+"/"+temp[i]);
                if(ft.isFile() && !ft.isHidden() && temp[i].substring(1,2).equals(newtag)) {
                    allFile.add(ft.getName());
                }
            }
        }
	return (String[]) allFile.toArray(new String[0]);
    }
}
