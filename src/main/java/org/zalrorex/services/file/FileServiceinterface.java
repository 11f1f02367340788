/*
 * Declares the remote operations a file and mail server exposes over Java RMI: file and directory
 * actions on string paths, user login, paged mail listing and search, and mail delivery. Because
 * it extends Remote, every method throws RemoteException, and each argument and result crosses the
 * network by serialization, so arrays are copied rather than shared.
 */
package org.zalrorex.services.file;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;

public interface FileServiceinterface extends Remote {

    public void write(String path, String content) throws RemoteException;

    public boolean copy(String source, String target) throws RemoteException;

    public boolean delete(String path, int mode) throws RemoteException;

    public String read(String path) throws RemoteException;

    public boolean move(String source, String target) throws RemoteException;

    public String getParentPath(String path) throws RemoteException;

    public boolean login(String username, String password) throws RemoteException;

    public String[][] fileList(String userRoot) throws RemoteException;

    public boolean newFile(String path) throws RemoteException;

    public String[] dirList(String path) throws RemoteException;

    public boolean newDir(String path) throws RemoteException;

    public boolean reName(String oldName, String newName) throws RemoteException;

    /**
     * Returns a raw ArrayList, so callers must cast each element to a type that the implementation
     * alone fixes.
     */
    public ArrayList searchmail(String udir, String pat, String mode, boolean flag, Date startdate, Date finishdate, String path) throws RemoteException;

    /**
     * The whole file comes back as one byte array, so it must fit in memory on both ends.
     */
    public byte[] fileDownload(String path) throws RemoteException;

    public String checkre(String path) throws RemoteException;

    public String[][] transfermail(byte[] data, String sender, String[] to, String[] cc, String[] bcc, int mode) throws RemoteException;

    public int getTotalMailNum(String path, String pat) throws RemoteException;

    public String[][] fileHeadPage(String parentdir, int value, int count, boolean flag, int mode, String pat) throws RemoteException;

    //得到一个目录的大小，要递归统计此目录下所有大小 
    public long getDirSize(String path) throws RemoteException;

    /**
     * Overloads getDirSize so several paths can be sized in one remote call.
     */
    public long[] getDirSize(String[] spaths) throws RemoteException;

    public void deliverMail(byte[] data, String realTo) throws RemoteException;

    //检查邮件系统，是否需要清理用户空间
    //返回true是需要清理，false不需要清理
    public boolean needFlush(String mailPath) throws RemoteException;

    public void updateUserSize(String username, String fieldname, int maxsize) throws RemoteException;

    public void rsync(String path) throws RemoteException;

    public void TransmitMail(String inputfile, String sender, String[] recipients) throws RemoteException;
}
