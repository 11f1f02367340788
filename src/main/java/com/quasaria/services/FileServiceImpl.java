/*
 * Exports an RMI object that delivers one mail body to every recipient in the to and cc arrays.
 * transfermail writes the body once to a temp file under /mailtemp, then handles each recipient by
 * domain. Remote recipients get a hard link (or copy) of that file plus an empty marker file in
 * /queue/eq whose name carries recipient, sender and file name. Local recipients get their mailbox
 * path and quota from LDAP, cached in the static users map shared by all threads, and the mail is
 * linked, copied or written into that mailbox. The temp name is deleted at the end, and one status
 * code per recipient is returned.
 */
package com.quasaria.services;

import com.quasaria.ldap.LdapException;
import com.quasaria.mail.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.zalrorex.services.file.FileManage;

public class FileServiceImpl extends UnicastRemoteObject implements
		FileServiceinterface {
	private static final long serialVersionUID = 1L;
	/**
	 * Turns on the extra info logging in linkMail, getDirSize and getMailPathFromLdap.
	 */
	private static boolean debug = true;
    
	/**
	 * create a Logger
	 */
    Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Maps an email address to its MailUser. getMailPathFromLdap fills it and enoughSpace reads
     * it. Nothing here removes entries, so each address is looked up once per process.
     */
    private static Map users = Collections.synchronizedMap(new HashMap());
    
	/**
	 * The superclass constructor exports the object; rebind then registers it under name,
	 * replacing any earlier binding. Every failure is rethrown as a RemoteException.
	 */
	public FileServiceImpl(String name) throws RemoteException {
		try {
			Naming.rebind(name, this);
		} catch (Exception e) {
			logger.error("error founded", e);
			if (e instanceof RemoteException)
				throw (RemoteException) e;
			else
				throw new RemoteException(e.getMessage());
		}
	}

	/**
	 * transfermail
	 * 
	 * @param content
	 *            byte[]
	 * @param from
	 *            String
	 * @param to
	 *            String[]
	 * @param cc
	 *            String[]
	 * @throws RemoteException
	 * @return int[]
	 */
	public int[] transfermail(byte[] content, String from, String[] to,
			String[] cc, int deleteSign) throws RemoteException {
		// create temp file
		try {
			// The empty flag gives a name such as /mailtemp/10000.42, built by getFileName.
			String filename = getFileName("/mailtemp/", "");
			try (FileOutputStream out = new FileOutputStream(filename)) {
				out.write(content);
			}
			// Holds one slot per recipient: two to entries and three cc entries give five. If both
			// arrays are null, it returns null before any delivery.
			int[] ret = null;
			if (to != null && cc != null)
				ret = new int[to.length + cc.length];
			else if (to != null)
				ret = new int[to.length];
			else if (cc != null)
				ret = new int[cc.length];
			else
				return null;
			// userCount runs across both passes, so cc results follow the to results in ret.
			int j, userCount = 0;
			// Pass 0 handles the to array and pass 1 the cc array; a null array is skipped.
			for (j = 0; j < 2; j++) {
				String[] recipients = null;
				if (j == 0)
					recipients = to;
				if (j == 1)
					recipients = cc;
				if (recipients != null) {
					for (int i = 0; i < recipients.length; i++) {
						// create user mail
						String domain = recipients[i].substring(recipients[i]
								.indexOf("@") + 1);
						// Any other domain is queued rather than delivered. The first name is
						// compared ignoring case, the second exactly.
						if (!domain.equalsIgnoreCase("local-domain.example") && !domain.equals("local-domain-alt.example")) {
							// create a unique filename(that is a hard link)
							ret[userCount] = 1;
							String newfilename = getFileName("/mailtemp/", "");
							// A hard link shares data with the temp file, so the later delete of
							// the temp name leaves this copy intact.
							Process process = Runtime.getRuntime().exec(
									"/bin/ln " + filename + " " + newfilename);
							int count;
							if ((count = process.waitFor()) != 0) {
								logger.error("Create link mail " + newfilename
										+ " failed: " + count + " for user "
										+ recipients[i]);
								// If linking fails, it falls back to a full copy.
								process = Runtime.getRuntime().exec(
										"/bin/cp " + filename + " " + newfilename);
								if ((count = process.waitFor()) != 0) {
									logger.error("Create copy mail "
											+ newfilename + " failed: " + count
											+ " for user " + recipients[i]);
									throw new RemoteException(
											"异常类型:IOException\n"
													+ "异常信息: 创建用户临时邮件失败\n"
													+ "解决方法: 检查/mailtemp目录具有写权限");
								}
							}
							// put an entry for the mail into the outgoing queue
							String tag = "eq";
							String separator = "\r";
							String linkname = "/queue/" + tag + "/" + recipients[i]
									+ separator + from + separator + new File(newfilename).getName() + separator;
							// It rejects entries whose canonical path leaves /queue/eq, for
							// example a recipient containing ../. The IOException becomes a
							// RemoteException in the catch below.
							if (!isInside(new File("/queue/" + tag), new File(linkname))) {
								logger.error("Invalid queue entry for user "
										+ recipients[i]);
								throw new IOException("Invalid recipient or sender: "
										+ recipients[i]);
							}
							// The file is created empty and closed at once; only its name matters.
							FileOutputStream linkfile = new FileOutputStream(
									linkname);
							linkfile.close();
						} else {
							String sentpath = getMailPathFromLdap(recipients[i]);
							if (sentpath == null) {
								logger
										.error("user " + recipients[i]
												+ " does not found");
								ret[userCount] = -2;
							} else if (enoughSpace(recipients[i], content.length) || deleteSign == 0) {
								// The "/" flag puts the new file directly inside sentpath.
								quickSaveMail(sentpath, "/", filename, content);
								ret[userCount] = 0;
							} else {
								logger.error("sent to user " + recipients[i]
										+ " failed for not have enough space.");
								ret[userCount] = -1;
							}
						}
						userCount++;
					}
				}
			}
			// delete temp file
			File f = new File(filename);
			// Only the temp name is removed; links made for recipients keep the data.
			if (!f.delete()) {
				logger.error("Delete temp mail " + filename + " failed.");
			}
			return ret;
		} catch (java.io.IOException ioe) {
			logger.error("error found ", ioe);
			throw new RemoteException("异常类型:IOException" + "\n异常信息:"
					+ ioe.getMessage() + "\n解决方法:检查文件名是否合法或文件是否存在");
		} catch (Exception e) {
			logger.error("error found ", e);
			throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:"
					+ e.getMessage() + "\n解决方法:检查参数是否正确");
		}
	}

	/**
	 * It compares canonical paths, so links and .. are resolved first. Adding the separator keeps
	 * /queue/eqx/a from matching base /queue/eq.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Returns the new file name, or null if cp exits non-zero or the process cannot be run or
	 * waited for. exec splits the command on whitespace, so the double space is harmless.
	 */
	private String cpMail(String srcFile, String targetPath, String flag) {
		String newfilename = getFileName(targetPath, flag);
		Process process;
		try {
			process = Runtime.getRuntime().exec(
					"/bin/cp  " + srcFile + " " + newfilename);
			if (process.waitFor() != 0) {
				logger.error("copy file failed.");
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
		return newfilename;
	}

	/**
	 * Works like cpMail but makes a hard link; on failure it logs ln's stderr before returning
	 * null.
	 */
	private String linkMail(String srcFile, String targetPath, String flag) {
		String newfilename = getFileName(targetPath, flag);
		Process process;
		try {
			process = Runtime.getRuntime().exec(
					"/bin/ln  " + srcFile + " " + newfilename);
			if (debug) {
				logger.info("/bin/ln  " + srcFile + " " + newfilename);

			}
			if (process.waitFor() != 0) {
				logger.error("Link file failed.");
				InputStream is = process.getErrorStream();//stderr的IO流对象
				byte[] b = new byte[1024];//一个byte数组,保存从字节流中读取的内容
				int i = 0;//循环变量,控制读取次数
				// Reads stderr in chunks of up to 1024 bytes until end of stream.
				while((i=is.read(b)) > 0) {
					logger.info(new String(b, 0, i));//要求从字节流中读取最多b.length个字节的数据存入数组
				}
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
		return newfilename;
	}

	/**
	 * Delegates to FileManage and turns every failure into a RemoteException.
	 */
	private void write(String path, String context) throws RemoteException {
		FileManage fm = new FileManage();
		try {
			fm.write(path, context);
		} catch (java.io.IOException ioe) {
			logger.error("error founded", ioe);
			throw new RemoteException("异常类型:IOException" + "\n异常信息:"
					+ ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
		} catch (Exception e) {
			logger.error("error founded", e);
			throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:"
					+ e.getMessage() + "\n解决方法:检查参数是否正确");
		}
	}

	/**
	 * Builds path + flag + current millis + a random double. If that file exists, it retries with
	 * a fresh value and a suffix _1, _2 and so on. The name is not reserved, so the caller creates
	 * the file later.
	 */
	private String getFileName(String filePath, String flag) {
		String newfilename;
		int count = 0;
		do {
			newfilename = filePath + flag + System.currentTimeMillis()
					+ Math.random() + ((count == 0) ? "" : ("_" + count));
			count++;
		} while (new File(newfilename).exists());
		return newfilename;
	}

	/**
	 * Writes the content under a fresh name and returns that name.
	 */
	private String saveMail(String filePath, String flag, String content)
			throws RemoteException {
		String newFileName = getFileName(filePath, flag);
		write(newFileName, content);
		return newFileName;
	}

	/**
	 * Tries a hard link first, then a copy, then writing the content itself. It returns null only
	 * when both tempfilename and content are null, and throws if every attempt fails.
	 */
	private String quickSaveMail(String filePath, String flag,
			String tempfilename, byte[] content) throws RemoteException {
		String newfilename = null;
		if (tempfilename != null) {
			newfilename = linkMail(tempfilename, filePath, flag);
			if (newfilename == null) {
				newfilename = cpMail(tempfilename, filePath, flag);
				if (newfilename == null && content != null)
					newfilename = saveMail(filePath, flag, new String(content));
			}
		} else if (content != null) {
			newfilename = saveMail(filePath, flag, new String(content));
		} else {
			return null;
		}
		if (newfilename == null)
			throw new RemoteException(
					"异常类型:IOException\n异常信息: 保持用户到用户发件箱错误\n"
							+ "解决方法:检查数据库是否正常启动，并正确配置");
		return newfilename;
	}

	/**
	 * Returns false if the address is not cached or getDirSize fails. Otherwise it is false when
	 * used plus new exceeds the quota: 900 + 200 > 1000 gives false, while 900 + 100 gives true.
	 */
	private boolean enoughSpace(String user, int mailSize) {
		MailUser mu = (MailUser) users.get(user);
		if (mu == null) {
			return false;
		}
		try {
			long dirsize = getDirSize(mu.mailPath);
			if (dirsize + mailSize > mu.maxSize) {
				logger.info("User do not have enough space: " + dirsize + "+"
						+ mailSize + ">" + mu.maxSize);
				throw new RemoteException("用户空间不足。");
			}
		} catch (RemoteException re) {
			return false;
		}
		return true;
	}

	/**
	 * Times the FileManage call for debug logging and wraps any failure as a RemoteException.
	 */
	private long getDirSize(String path) throws RemoteException {
		FileManage fm = new FileManage();
		long size = 0;
		try {
			long start = System.currentTimeMillis();
			size = fm.getDirSize(path);
			if (debug)
				logger.info(Thread.currentThread().getName() + " GetDirSize: "
						+ size + " path " + path + " cost "
						+ (System.currentTimeMillis() - start));
			return size;
		} catch (Exception e) {
			logger.error(Thread.currentThread().getName() + " error founded", e);
			throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:"
					+ e.getMessage() + "\n解决方法:检查参数是否正确");
		}

	}

	/**
	 * Returns the cached path when present. Otherwise it reads path and quota from LDAP and caches
	 * them even if the path is null; any failure returns null.
	 */
	private String getMailPathFromLdap(String email) {
		if (email == null)
			return null;
		User user = null;
		String username = "";
		String mailpath = null;
		MailUser muser = (MailUser) users.get(email);
		if (muser != null)
			return muser.mailPath;
		try {
			if (debug)
				logger.info("Try to get mailpath for user " + email + "....");
			long max = 0;
			try {
				user = new User();
				// A failed connect is only printed; the lookups below then run on the same User
				// object.
				user.connect("127.0.0.1", 389,
						"cn=root,o=mailhost.example,c=ch", "simple",
						"LDAP_PASSWORD");
			} catch (LdapException ldape) {
				ldape.printStackTrace();
			}
			// An address without '@' throws here, and the catch below makes the result null.
			username = email.substring(0, email.indexOf("@"));
			String fieldname = email.substring(email.indexOf("@") + 1);
			mailpath = user.getUserRootPath(username, fieldname);
			max = user.getUserMaxSize(username, fieldname);
			if (debug)
				logger.info("getUserMaxSize=" + max);
			muser = new MailUser(mailpath, max);
			users.put(email, muser);
		} catch (Exception ex) {
			logger.info("Search user (" + username + ") mailbox path failed: "
					+ ex.getMessage());
		} finally {
			// Disconnects whether or not the lookup succeeded.
			try {
				if (user != null)
					user.disConnect();
			} catch (Exception ex) {
				logger.info("user.disconnect failed. why?");
			}
		}
		return mailpath;
	}

	/**
	 * Empty; FileServiceServer starts the service.
	 */
	public static void main(String[] args) throws java.io.IOException {
	}
}
