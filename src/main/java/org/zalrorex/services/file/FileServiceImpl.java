/*
 * Serves a mail store's file system over RMI and keeps it mirrored on one peer server, whose host
 * is held in the static rebunderServer. Each changing call is applied locally through FileManage,
 * then repeated on the peer looked up as //host/zalrorex. When the peer is unbound or unreachable,
 * the command is appended instead to a .flushlog file beside the user's inbox, for later replay or
 * reconciliation against the peer. Mail delivery writes each message once to a temporary file,
 * then links, copies or rewrites it into every target folder. Quotas for that step come from a
 * static cache filled from LDAP, and most failures are logged and rethrown as RemoteException.
 */
package org.zalrorex.services.file;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.zalrorex.ldap.LdapException;
import org.zalrorex.user.usermanage;

/**
 * FileServiceImpl is the class of the remote object implement the FileService interface
 * It is a rmi-based file system service program
 */
public class FileServiceImpl extends UnicastRemoteObject implements FileServiceinterface {
    private static final long serialVersionUID = 1L;

    /**
     * Shared by every instance; the debug flag below decides whether the many info-level trace
     * lines are written.
     */
    private static Logger logger = Logger.getLogger("FileServiceServer");

    /**
     * Host of the peer server that changes are mirrored to, and null disables mirroring, flush
     * checks and replay. It is static, so setRebunderServer on any instance changes it for all,
     * and isLoop compares it as a string with the RMI client host.
     */
    private static String rebunderServer = null;

    /**
     * Always true here, so every guarded trace message is logged at info level; setting it false
     * would only silence those messages, not change behaviour.
     */
    private static boolean debug = true;

    /**
     * Cache from full mail address (user@domain) to MailUser, filled by getMailPathFromLdap and
     * read by enoughSpace and updateUserSize. It is shared by all instances, and the synchronized
     * wrapper makes each single get or put atomic across concurrent RMI threads.
     */
    private static Map users = Collections.synchronizedMap(new HashMap());

    /**
     * Name of the pending-operations log kept in the parent directory of a user's inbox. Each line
     * is a command word, a space and a path, sometimes followed by a space and a second argument,
     * the form rsync1 parses.
     */
    static final String FLUSHLOGFILE = ".flushlog";

    /**
     * The only constructor in FileServiceclass
     *
     * @param name define the FileService server's name
     * @throws RemoteException
     */
    public FileServiceImpl(String name) throws RemoteException {
        // The UnicastRemoteObject constructor exports this object before it is bound, so the
        // registry receives a live remote reference.
        super();
        try {
            // rebind replaces any object already registered under the name, so a restart does not
            // fail on an old binding. Peers look this server up as //host/zalrorex, so mirroring
            // only reaches it when the name takes that form.
            Naming.rebind(name, this);
            System.out.println("Bind naming " + name + " finished.");
            logger.info("Bind naming " + name + " finished.");
        } catch (Exception e) {
            logger.error("error founded in FileServiceImpl ", e);
            // Registry and connection failures keep their RemoteException type; anything else,
            // such as a malformed name, is wrapped with only its message so the constructor's
            // throws clause still holds.
            if (e instanceof RemoteException) {
                throw (RemoteException) e;
            } else {
                throw new RemoteException(e.getMessage());
            }
        }
    }

    /**
     * Append a log line to the flush log next to the user's mailbox path, to
     * indicate some rebunder operation failed.
     *
     * @param userPath the user's mailbox path; the log is kept in its parent directory.
     * @param log the command line to record
     */
    private void rebunderLog(String userPath, String log) {
        if (debug) {
            logger.info("Record rebunderLog: " + log + " under path " + userPath);
        }
        // userPath must exist, otherwise nothing is recorded. With userPath /mailbox/u/inbox the
        // log goes to /mailbox/u/.flushlog, the same file needFlush, rsync and rsync1 look for.
        File f = new File(userPath);
        if (f.exists()) {
            f = new File(f.getParentFile(), FLUSHLOGFILE);
            if (f.exists()) {
                FileWriter fw = null;
                try {
                    // Append mode keeps earlier pending commands; each line ends in CRLF, which
                    // BufferedReader.readLine in rsync1 accepts as one line end.
                    fw = new FileWriter(f, true);
                    fw.write(log + "\r\n");
                } catch (IOException ioe) {
                    logger.error("Append rebunder log failed under " + f.getPath());
                } finally {
                    if (fw != null) {
                        try {
                            fw.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            } else {
                try {
                    // createNewFile returns false if the file appeared between the exists check
                    // and this call; that case is only logged and this command is not written.
                    if (f.createNewFile()) {
                        FileWriter fw = null;
                        try {
                            fw = new FileWriter(f, true);
                            fw.write(log + "\r\n");
                        } finally {
                            if (fw != null) {
                                fw.close();
                            }
                        }
                    } else {
                        logger.error("Create rebunder log failed under " + f.getPath());
                    }
                } catch (IOException ioe) {
                    logger.error("Create rebunder log failed under " + f.getPath());
                }
            }
        }
    }

    /**
     * Answers whether a user's tree needs reconciling. It gives false when no peer is set, true
     * when a local flush log exists, and otherwise the peer's own answer for the same path. A call
     * coming from the peer itself (isLoop) gets false, which stops the two servers asking each
     * other back and forth.
     */
    public boolean needFlush(String userPath) throws RemoteException {
        if (rebunderServer == null) {
            return false;
        }
        File f = new File(userPath);
        if (f.exists()) {
            f = new File(f.getParentFile(), FLUSHLOGFILE);
            if (f.exists()) {
                return true;
            }

            FileServiceinterface myServerObject = null;

            if ((rebunderServer != null) && !this.isLoop()) {

                try {
                    // Lookup failures become RemoteException so the caller learns the flush state
                    // could not be decided; any other RemoteException from the lookup or from the
                    // peer's answer propagates unchanged.
                    myServerObject = (FileServiceinterface) Naming.lookup("//" + rebunderServer +
                            "/zalrorex");
                } catch (MalformedURLException e) {
                    logger.error("MalformedURLException " + rebunderServer + " Failed");
                    throw new RemoteException("MalformedURLException rebunder server " +
                                    rebunderServer);
                } catch (NotBoundException e) {
                    logger.error("NotBoundException " + rebunderServer +
                            " Failed while rsync. Skipped");
                    throw new RemoteException("Can't connect rebunder server " + rebunderServer);
                } catch (ConnectException ce) {
                    logger.error("Rebunder server " + rebunderServer + " connection failed.");
                    throw new RemoteException("Rebunder Server Failed!");
                }
                return myServerObject.needFlush(userPath);
            } else {
                return false;
            }
        } else {
            // A missing mailbox path is created here and the result of mkdirs becomes the answer,
            // so a freshly created mailbox reports true and a failed creation reports false.
            logger.error("User home mailbox path not exist, create '" + userPath +
                            "' now and should flush.");
            return f.mkdirs();
        }
    }

    /**
     * Pushes every file under userInbox to the peer, recursing into subfolders, by reading each
     * file here as a String and writing it at the same path there. It only adds or overwrites:
     * nothing on the peer is deleted, and isLoop is not checked. A missing userInbox does nothing.
     */
    public void rsync2(File userInbox) throws RemoteException {
        if (userInbox.exists()) {
            FileServiceinterface myServerObject = null;
            // Unlike needFlush, a ConnectException is not caught separately here and reaches the
            // caller as the RemoteException it already is.
            try {
                myServerObject = (FileServiceinterface) Naming.lookup("//" + rebunderServer +
                        "/zalrorex");
            } catch (MalformedURLException e) {
                logger.error("MalformedURLException " + rebunderServer + " Failed");
                throw new RemoteException("MalformedURLException rebunder server " + rebunderServer);
            } catch (NotBoundException e) {
                logger.error("NotBoundException " + rebunderServer +
                                " Failed while rsync. Skipped");
                throw new RemoteException("Can't connect rebunder server " + rebunderServer);
            }
            File[] fs = userInbox.listFiles();
            for (int i = 0; i < fs.length; i++) {
                File f = fs[i];
                if (f.isFile()) {
                    if (debug) {
                        logger.info("Rsync2 File " + f.getPath() + "....");
                    }
                    // Each file costs a full local read and a full remote write, and the path is
                    // reused unchanged, so both servers must share the same directory layout.
                    myServerObject.write(f.getPath(), this.read(f.getPath()));
                } else if (f.isDirectory()) {
                    if (debug) {
                        logger.info("Rsync2  Dir " + f.getPath() + "....");
                    }
                    this.rsync2(f);
                }
            }
        }
    }

    /**
     * Picks the direction from the flush log beside userPath. A pending log means this side holds
     * changes the peer lacks, so it pushes; no log means it pulls the peer's state over the local
     * one.
     */
    public void rsync(String userPath) throws RemoteException {
        try {
            rsync(userPath, new File(new File(userPath).getParentFile(), FLUSHLOGFILE).exists());
        } catch (RemoteException re) {
            // RemoteException is itself an IOException, so it is caught first to pass through
            // unchanged instead of being rewrapped by the next clause.
            throw re;
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        }
    }

    /**
     * Sync the folder from here to the rebunder server when syncTo (the flush log is here), else
     * from there to here; the folders below go the same way. Local changes are not mirrored back.
     */
    private void rsync(String userPath, boolean syncTo) throws IOException {
        FileManage fm = new FileManage();
        File localUser = new File(userPath);
        // These lists hold names only, not paths: lld and llf the local directory and file names,
        // rld and rlf the peer's, all relative to userPath.
        List lld = new ArrayList();
        List llf = new ArrayList();
        List rld = new ArrayList();
        List rlf = new ArrayList();

        // userPath must be an existing, listable directory, since the loop indexes the array that
        // listFiles returns.
        File[] fs = localUser.listFiles();

        for (int i = 0; i < fs.length; i++) {
            File f = fs[i];
            // Anything that is not a plain file is counted as a directory here.
            if (f.isFile()) {
                if (debug) {
                    logger.info("local file: " + f.getName());
                }
                llf.add(f.getName());
            } else {
                if (debug) {
                    logger.info("local dir: " + f.getName());
                }
                lld.add(f.getName());
            }
        }

        // At each recursion level the log is the one beside the current folder. For
        // /mailbox/u/inbox that is /mailbox/u/.flushlog; for /mailbox/u/inbox/sub it is
        // /mailbox/u/inbox/.flushlog.
        File flushFile = new File((new File(userPath)).getParentFile(),FLUSHLOGFILE);
        if (debug) {
            try {
                logger.info("Sync from " + InetAddress.getLocalHost().getHostAddress() + " to " +
                                rebunderServer);
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }
        }


        FileServiceinterface myServerObject = null;

        try {
            // The peer is looked up again for every folder level, including each recursive call.
            myServerObject = (FileServiceinterface) Naming.lookup("//" + rebunderServer +
                    "/zalrorex");
        } catch (MalformedURLException e) {
            logger.error("MalformedURLException " + rebunderServer + " Failed");
            throw new RemoteException("MalformedURLException rebunder server " + rebunderServer);
        } catch (NotBoundException e) {
            logger.error("NotBoundException " + rebunderServer +
                            " Failed while rsync. Skipped");
            throw new RemoteException("Can't connect rebunder server " + rebunderServer);
        } catch (ConnectException ce) {
            logger.error("Rebunder server " + rebunderServer + " connection failed.");
            throw new RemoteException("Rebunder Server Failed!");
        }
        // The peer's subfolder names are compared with the local names as plain strings, so both
        // sides must spell them identically.
        String[] rdir = myServerObject.dirList(userPath);
        if ((rdir != null) && (rdir.length > 0)) {
            for (int i = 0; i < rdir.length; i++) {
                if (debug) {
                    logger.info("remote dir: " + rdir[i]);
                }
                rld.add(rdir[i]);
            }
        }

        // fileList returns three parallel rows of equal length, with file names in row 2. Only
        // that row is used, and row 0's length stands in for all of them.
        String[][] rf = myServerObject.fileList(userPath);
        if ((rf != null) && (rf[0].length > 0)) {
            for (int i = 0; i < rf[2].length; i++) {
                if (debug) {
                    logger.info("remote file: " + rf[2][i]);
                }
                rlf.add(rf[2][i]);
            }
        }

        // Full copies of the local lists are taken before removeAll below shrinks lld and llf to
        // local-only names. The peer-only sets can then still be computed against everything
        // local.
        List clld = new ArrayList();
        List cllf = new ArrayList();

        clld.addAll(lld);
        cllf.addAll(llf);

        // Example: local dirs [a, b], peer dirs [b, c]. Pushing leaves lld = [a], created on the
        // peer, and rld = [c], deleted on the peer. Files follow the same pattern, and a file
        // present on both sides is not compared or rewritten.
        if (syncTo) {
            lld.removeAll(rld);
            if (lld.size() > 0) {
                if (debug) {
                    logger.info("Local dir left, need create:");
                }
                if (debug) {
                    logger.info(lld);
                }
                for (int i = 0; i < lld.size(); i++) {
                    if (debug) {
                        logger.info("rsync3 new Dir " + userPath + File.separator + lld.get(i));
                    }
                    // Folders are created on the peer before the recursion below, so each
                    // recursive call finds its counterpart folder there.
                    myServerObject.newDir(userPath + File.separator + lld.get(i));
                }
            }


            rld.removeAll(clld);
            if (rld.size() > 0) {
                if (debug) {
                    logger.info("Remote dir left, need delete:");
                }
                if (debug) {
                    logger.info(rld);
                }
                for (int i = 0; i < rld.size(); i++) {
                    if (debug) {
                        logger.info("rsync3 delete Dir " + userPath + File.separator + rld.get(i));
                    }
                    // Peer-only folders are removed with flag 1, the same value the local deletes
                    // in the pull branch use.
                    myServerObject.delete(userPath + File.separator + rld.get(i), 1);
                }
            }


            llf.removeAll(rlf);
            if (llf.size() > 0) {
                if (debug) {
                    logger.info("Local Files left, need create:");
                }
                if (debug) {
                    logger.info(llf);
                }
                for (int i = 0; i < llf.size(); i++) {
                    if (debug) {
                        logger.info("rsync3 new file " + userPath + File.separator + llf.get(i));
                    }
                    // Each local-only file is sent by reading its content here as a String and
                    // writing it at the same path on the peer.
                    myServerObject.write(userPath + File.separator + llf.get(i),
                                    this.read(userPath + File.separator + llf.get(i)));
                }
            }


            rlf.removeAll(cllf);
            if (rlf.size() > 0) {
                if (debug) {
                    logger.info("Remote Files left, need delete:");
                }
                if (debug) {
                    logger.info(rlf);
                }
                for (int i = 0; i < rlf.size(); i++) {
                    if (debug) {
                        logger.info("rsync3 delete file " + userPath + File.separator + rlf.get(i));
                    }
                    myServerObject.delete(userPath + File.separator + rlf.get(i), 1);
                }
            }
            // every folder, new or not, now stands on both sides
            String[] dirs = fm.dirList(userPath);
            // Recursion keeps the same direction, so one push or pull covers the whole tree under
            // the starting folder.
            for (int i = 0; i < dirs.length; i++) {
                rsync(userPath + File.separator + dirs[i], syncTo);
            }
            // The log beside this level is removed only after all subfolders were reconciled. An
            // exception anywhere above leaves it in place, so needFlush still reports true next
            // time.
            flushFile.delete();
        } else {//sync from bind server to local
            // Pulling applies the same example the other way: lld = [a] is deleted here and rld =
            // [c] is created here, so local-only entries give way to the peer's state.
            lld.removeAll(rld);
            if (lld.size() > 0) {
                if (debug) {
                    logger.info("Local dir left, need delete:");
                }
                if (debug) {
                    logger.info(lld);
                }
                for (int i = 0; i < lld.size(); i++) {
                    if (debug) {
                        logger.info("rsync3 delete Dir " + userPath + File.separator + lld.get(i));
                    }
                    // Local deletes go through FileManage directly, not this.delete, so they are
                    // not repeated back to the peer.
                    fm.delete(userPath + File.separator + lld.get(i), 1);
                }
            }

            rld.removeAll(clld);
            if (rld.size() > 0) {
                if (debug) {
                    logger.info("Remote dir left, need create:");
                }
                if (debug) {
                    logger.info(rld);
                }
                for (int i = 0; i < rld.size(); i++) {
                    if (debug) {
                        logger.info("rsync3 newDir " + userPath + File.separator + rld.get(i));
                    }
                    fm.newDir(userPath + File.separator + rld.get(i));
                }
            }

            llf.removeAll(rlf);
            if (llf.size() > 0) {
                if (debug) {
                    logger.info("Local Files left, need delete:");
                }
                if (debug) {
                    logger.info(llf);
                }
                for (int i = 0; i < llf.size(); i++) {
                    if (debug) {
                        logger.info("rsync3 delete file " + userPath + File.separator + llf.get(i));
                    }
                    fm.delete(userPath + File.separator + llf.get(i), 1);
                }
            }


            rlf.removeAll(cllf);
            if (rlf.size() > 0) {
                if (debug) {
                    logger.info("Remote Files left, need delete:");
                }
                if (debug) {
                    logger.info(rlf);
                }
                for (int i = 0; i < rlf.size(); i++) {
                    if (debug) {
                        logger.info("rsync3 new file " + userPath + File.separator + rlf.get(i));
                    }
                    // Peer-only files are fetched whole with the peer's read and stored with
                    // this.write, which never forwards to the peer.
                    this.write(userPath + File.separator + rlf.get(i),
                                    myServerObject.read(userPath + File.separator + rlf.get(i)));
                }
            }
            // every folder, new or not, now stands on both sides
            String[] dirs = fm.dirList(userPath);
            for (int i = 0; i < dirs.length; i++) {
                rsync(userPath + File.separator + dirs[i], syncTo);
            }
            try {
                // Removes the peer's flush log for this level by reaching it through .. from
                // userPath. Any failure, including a log that does not exist, is ignored.
                myServerObject.delete(userPath + File.separator + ".." + File.separator+FLUSHLOGFILE, 1);
            } catch (Exception ignore) {
            }

        }
    }

    /**
     * Replays the local flush log against the peer line by line, then deletes the log once every
     * line was read. It does nothing when no peer is set or userPath is missing. Before each
     * command the local file system is checked, so only changes still true here are repeated:
     * created or target paths must exist, and deleted paths must be gone.
     */
    public void rsync1(String userPath) throws RemoteException {
        if (rebunderServer == null) {
            return;
        }
        BufferedReader br = null;
        File f = new File(userPath);
        if (f.exists()) {
            f = new File(f.getParentFile(), FLUSHLOGFILE);
            if (f.exists()) {
                if (debug) {
                    logger.info("find flush log file: " + f.getPath() + " size=" + f.length());
                }
                // Stays false if reading stops with an exception, so the log is kept for a later
                // attempt.
                boolean finished = false;
                try {
                    br = new BufferedReader(new FileReader(f));
                    String log = null;
                    while ((log = br.readLine()) != null) {
                        if (debug) {
                            logger.info("RSYNC: " + log + "......");
                        }
                        // A line without a space carries no path and is only logged.
                        if (log.indexOf(" ") != -1) {
                            String command = null;
                            String fp = null;
                            try {
                                // The peer is looked up again for every line of the log.
                                FileServiceinterface myServerObject = (FileServiceinterface) Naming
                                        .lookup("//" + rebunderServer + "/zalrorex");
                                // For 'move /a/x /a/y', command is 'move' and fp starts as '/a/x
                                // /a/y'. fp2 below becomes '/a/y' and fp is cut to '/a/x', so the
                                // two paths are split at the first and last spaces of the line.
                                command = log.substring(0, log.indexOf(" "));
                                fp = log.substring(log.indexOf(" ") + 1);

                                if (command.equals("newDir")) {
                                    // A folder deleted here after the failed call is not recreated
                                    // on the peer.
                                    if (new File(fp).exists()) {
                                        myServerObject.newDir(fp);
                                    } else {
                                        logger.info("Dir " + fp +
                                                        " not exist, skip newDir.");
                                    }
                                } else if (command.equals("newFile")) {
                                    if (debug) {
                                        logger.info("try newFile " +
                                                        log.substring(log.indexOf(" ") + 1));
                                    }
                                    if (new File(fp).exists()) {
                                        // The peer receives the file's current content, not the
                                        // content it had when the line was logged.
                                        myServerObject.write(fp, this.read(fp));
                                    } else {
                                        logger.info("File " + fp +
                                                        " not exist, skip newFile.");
                                    }
                                } else if (command.equals("reName")) {
                                    String fp2 = log.substring(log.lastIndexOf(" ") + 1);
                                    fp = fp.indexOf(" ") != -1 ? fp.substring(0, fp.indexOf(" ")) : fp;
                                    // Only the new name is checked, since after a local rename the
                                    // old path no longer exists.
                                    if (new File(fp2).exists()) {
                                        myServerObject.reName(fp, fp2);
                                    } else {
                                        logger.info("Target dir or file " + fp +
                                                        " not exist, skip rename.");
                                    }
                                } else if (command.equals("move")) {
                                    String fp2 = log.substring(log.lastIndexOf(" ") + 1);
                                    fp = fp.indexOf(" ") != -1 ? fp.substring(0, fp.indexOf(" ")) : fp;
                                    if (new File(fp2).exists()) {
                                        myServerObject.move(fp, fp2);
                                    } else {
                                        logger.info("Target dir or file " + fp +
                                                        " not exist, skip move.");
                                    }
                                } else if (command.equals("copy")) {
                                    String fp2 = log.substring(log.lastIndexOf(" ") + 1);
                                    fp = fp.indexOf(" ") != -1 ? fp.substring(0, fp.indexOf(" ")) : fp;
                                    // Both paths must still exist here before the copy is repeated
                                    // on the peer.
                                    if (new File(fp).exists() && new File(fp2).exists()) {
                                        myServerObject.copy(fp, fp2);
                                    } else {
                                        logger.info("Source or Target dir or file " + fp +
                                                        " not exist, skip copy.");
                                    }
                                } else if (command.equals("delete")) {
                                    String fp2 = log.substring(log.lastIndexOf(" ") + 1);
                                    fp = fp.indexOf(" ") != -1 ? fp.substring(0, fp.indexOf(" ")) : fp;
                                    // The delete is repeated only while the path is still absent
                                    // here. The last word is parsed as the flag; a word that is
                                    // not a number raises NumberFormatException, which ends the
                                    // method with finished still false, so the log is kept.
                                    if (!new File(fp).exists()) {
                                        myServerObject.delete(fp, Integer.parseInt(fp2));
                                    } else {
                                        logger.info("Source or Target dir or file " +
                                                        fp + " exist, skip delete.");
                                    }
                                } else {
                                    logger.error("unknown command " + command);
                                }
                            } catch (MalformedURLException e) {
                                // A malformed peer URL only logs and moves on to the next line,
                                // while an unbound peer aborts the replay and keeps the log.
                                logger.error("MalformedURLException " + rebunderServer +
                                        " Failed");
                            } catch (NotBoundException e) {
                                logger.error("NotBoundException " + rebunderServer +
                                        " Failed while rsync. Skipped");
                                throw new RemoteException("Can't connect rebunder server " +
                                        rebunderServer);
                            }
                        } else {
                            logger.error("Get sync command failed from " + log);
                        }
                    }
                    logger.info("rsync finshed successfully.");
                    finished = true;
                } catch (FileNotFoundException e) {
                    // Covers the log vanishing between the exists check and opening it.
                    logger.info("log file " + f.getPath() + " does not exist, skipped.");
                } catch (IOException e) {
                    logger.error("error founded", e);
                    throw new RemoteException("异常类型:IOException\n异常信息:" + e.getMessage() + "\n解决方法:检查目录路径是否正确");
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                            // The log is deleted only after a complete pass and a successful
                            // close; if close throws, the log stays.
                            if (finished) {
                                f.delete(); // delete the log.
                            }
                        } catch (IOException ignore) {
                        }
                    }
                }
            } else {
                logger.info("Nothing need flush, skipped.");

            }
        }
    }

    /**
     * This method is used to get a list of file information
     * of a given directory from the local file system to a remote fileservice.
     *
     * @param dirpath Target directory of localhost
     * @return the list of string array including file information
     * @throws RemoteException you need catch RemoteException now in the Net Communication
     */
    public String[][] fileList(String dirpath) throws RemoteException {
        // Returns a 3 x n array with one column per file whose header could be read. Rows 0 and 1
        // take the first two entries of fileheadDownload and row 2 the file name. Files with a
        // null header are dropped, so names [m1, m2] with a null header for m2 give a 3 x 1
        // result; an empty folder gives 3 x 0.
        FileManage fm = new FileManage();
        String[] rtnValue = null;
        String[][] re = null;
        String[] temp;
        ArrayList al = new ArrayList();
        try {
            rtnValue = fm.fileList(dirpath);

            for (int i = 0; i < rtnValue.length; i++) {
                temp = fm.fileheadDownload(dirpath, rtnValue[i]);
                if (temp != null) {
                    String[] temparray = new String[3];
                    temparray[1] = temp[1];
                    temparray[0] = temp[0];
                    temparray[2] = rtnValue[i];
                    al.add(temparray);
                }
            }

            re = new String[3][al.size()];
            for (int i = 0; i < al.size(); i++) {
                temp = (String[]) al.get(i);
                re[1][i] = temp[1];
                re[0][i] = temp[0];
                re[2][i] = temp[2];
            }

            return re;
        } catch (IOException ioe) {
            // Every failure, including unexpected runtime errors, is rethrown as RemoteException
            // carrying the original message, so RMI clients see one exception type.
            logger.error("error founded", ioe);
            System.out.print(ioe.getMessage());
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        } catch (Exception e) {
            logger.error("error founded", e);
            System.out.print(e.getMessage());
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }
    }

    /**
     * This method is used to get a list of all sub-directorys from the local
     * file system to a remote fileservice. The list of all sub-directorys includes
     * the directory names of every sub-directory.
     *
     * @param path Target directory information of localhost
     * @return array of string including a list of all sub-directories.
     * @throws RemoteException you need catch RemoteException now in the Net Communication
     */
    public String[] dirList(String path) throws RemoteException {
        // rsync calls this method on the peer to learn its subfolder names.
        FileManage fm = new FileManage();
        try {
            return fm.dirList(path);
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        } catch (Exception e) {
            logger.error("error founded", e);
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }
    }

    /**
     * This method is used to create a New Directory for user's mailbox.
     * The unique parameter is the full pathname of the new directory.
     * If the new directory is created, the method returns TRUE.
     * Otherwise, the method returns FALSE.
     *
     * @param dirname user's mailbox full pathname
     * @return If the new directory is created, newDir return TRUE , if fail, return FALSE
     * @throws RemoteException this function may throw some exceptions, so catch it
     */
    public boolean newDir(String dirname) throws RemoteException {
        // newFile, reName, delete, move and copy follow the same sequence. The local change is
        // made first and its result returned, then repeated on the peer unless no peer is set or
        // the call came from it. The peer's result is ignored, and any RemoteException other than
        // those caught below reaches the caller after the local change was already made.
        FileManage fm = new FileManage();
        boolean rtnValue = false;
        try {
            rtnValue = fm.newDir(dirname);
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        } catch (Exception e) {
            logger.error("error founded", e);
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }

        FileServiceinterface myServerObject = null;
        if ((rebunderServer != null) && !this.isLoop()) {
            try {
                myServerObject = (FileServiceinterface) Naming.lookup("//" + rebunderServer +
                        "/zalrorex");
                myServerObject.newDir(dirname);
            } catch (MalformedURLException e) {
                // A malformed peer URL is only logged; nothing is queued for replay.
                logger.error("MalformedURLException " + rebunderServer + " Failed");
            } catch (NotBoundException e) {
                logger.info("NotBoundException " + rebunderServer + " Failed. sync log ...");
                // The inbox prefix locates the flush log: /mailbox/u/inbox/a gives
                // /mailbox/u/inbox, whose parent /mailbox/u holds .flushlog. The line 'newDir
                // <path>' is the form rsync1 parses.
                rebunderLog(dirname.substring(0, dirname.indexOf("/inbox/") + 6), "newDir " + dirname);
            } catch (ConnectException ce) {
                logger.info("Connect Rebunder Server " + rebunderServer + " Failed. sync log ...");
                rebunderLog(dirname.substring(0, dirname.indexOf("/inbox/") + 6), "newDir " + dirname);
            }
        }

        return rtnValue;
    }

    /**
     * This method is used to add a empty File for user's mailbox.
     * The unique parameter is the full pathname of the new file.
     * If the new file is created, the method returns TRUE. Otherwise, the method returns FALSE.
     *
     * @param fname full pathname of the new file
     * @return If the new file is created, return TRUE, otherwise FALSE
     * @throws RemoteException this method may throw some exceptions, so catch it.
     */
    public boolean newFile(String fname) throws RemoteException {
        FileManage fm = new FileManage();
        boolean rtnValue = false;
        try {
            rtnValue = fm.newFile(fname);
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        } catch (Exception e) {
            logger.error("error founded", e);
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }

        // The queued line 'newFile <path>' later makes rsync1 send the file's content as it stands
        // at replay time.
        FileServiceinterface myServerObject = null;
        if ((rebunderServer != null) && !this.isLoop()) {
            try {
                myServerObject = (FileServiceinterface) Naming.lookup("//" + rebunderServer +
                        "/zalrorex");
                myServerObject.newFile(fname);
            } catch (MalformedURLException e) {
                logger.error("MalformedURLException " + rebunderServer + " Failed");
            } catch (NotBoundException e) {
                logger.info("NotBoundException " + rebunderServer + " Failed");
                rebunderLog(fname.substring(0, fname.indexOf("/inbox/") + 6), "newFile " + fname);
            } catch (ConnectException ce) {
                logger.info("Connect Rebunder Server " + rebunderServer + " Failed. sync log ...");
                rebunderLog(fname.substring(0, fname.indexOf("/inbox/") + 6), "newFile " + fname);
            }
        }
        return rtnValue;
    }

    /**
     * Login check for the fileservice against the users in LDAP.
     *
     * @param username the user's mail address, user@domain
     * @param password the corresponding password
     * @return TRUE if the user exists and the password is right, otherwise FALSE
     * @throws RemoteException you need catch RemoteException Now in the Net Communication
     */
    public boolean login(String username, String password) throws RemoteException {
        usermanage user = null;
        try {
            // The address is split at its first '@' into user name and domain. An address without
            // '@' makes substring throw, which the catch turns into false like any other failure,
            // and finally releases the LDAP connection in every case.
            user = connectUserLdap(username);
            return user.verifyuser(username.substring(0, username.indexOf("@")), password,
                    username.substring(username.indexOf("@") + 1));
        } catch (Exception ex) {
            logger.info("Login user (" + username + ") failed: " + ex.getMessage());
            return false;
        } finally {
            disConnect(user);
        }
    }


    /**
     * This method is used to rename the user old mailbox name.
     * The first String is the old pathname of mailbox, and the other String
     * is the new pathname of the same mailbox. If the old
     * mailbox is renamed successfully, the method returns TRUE. Otherwise, the method
     * returns FALSE.
     *
     * @param oldname the old pathname of mailbox
     * @param newname the new pathname of the same mailbox
     * @return boolean If the old mailbox is renamed successfully, the method returns TRUE. Otherwise, the method returns FALSE.
     * @throws RemoteException this method may throw some exceptions, so catch it.
     */
    public boolean reName(String oldname, String newname) throws RemoteException {
        FileManage fm = new FileManage();
        boolean rtnValue = false;
        try {
            rtnValue = fm.reName(oldname, newname);
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        } catch (Exception e) {
            logger.error("error founded", e);
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }
        FileServiceinterface myServerObject = null;
        if ((rebunderServer != null) && !this.isLoop()) {
            try {
                myServerObject = (FileServiceinterface) Naming.lookup("//" + rebunderServer +
                        "/zalrorex");
                myServerObject.reName(oldname, newname);
            } catch (MalformedURLException e) {
                logger.error("MalformedURLException " + rebunderServer + " Failed");
            } catch (NotBoundException e) {
                logger.info("NotBoundException " + rebunderServer + " Failed");
                // The queued line has three words, old path then new path, which rsync1 splits at
                // the first and last spaces.
                rebunderLog(oldname.substring(0, oldname.indexOf("/inbox/") + 6),
                        "reName " + oldname + " " + newname);
            } catch (ConnectException ce) {
                logger.info("Connect Rebunder Server " + rebunderServer + " Failed. sync log ...");
                rebunderLog(oldname.substring(0, oldname.indexOf("/inbox/") + 6),
                        "reName " + oldname + " " + newname);
            }
        }
        return rtnValue;
    }

    /**
     * This method is used to delete the file or directory.
     * The first parameter is the pathname of directory or the file name.
     *
     * @param path the pathname of directory or the file name
     * @param flag the delete mode passed on to the file manager
     * @return the boolean return TRUE or FALSE. If delete the file successfully, return TRUE.
     *         Or, return FALSE.
     * @throws RemoteException this method may throw some exceptions, so catch it.
     */
    public boolean delete(String path, int flag) throws RemoteException {
        // flag is passed unchanged to FileManage, to the peer and into the queued line, where
        // rsync1 reads it back as the last word; only flag 1 adds the info log line.
        FileManage fm = new FileManage();
        boolean rtnValue = false;
        try {
            rtnValue = fm.delete(path, flag);
            if (flag == 1) {
                logger.info("Deleted file or directory: " + path);
            }
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        } catch (Exception e) {
            logger.error("error founded", e);
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }


        FileServiceinterface myServerObject = null;
        if ((rebunderServer != null) && !this.isLoop()) {
            try {
                myServerObject = (FileServiceinterface) Naming.lookup("//" + rebunderServer +
                        "/zalrorex");
                myServerObject.delete(path, flag);
            } catch (MalformedURLException e) {
                logger.error("MalformedURLException " + rebunderServer + " Failed");
            } catch (NotBoundException e) {
                logger.info("NotBoundException " + rebunderServer + " Failed");
                rebunderLog(path.substring(0, path.indexOf("/inbox/") + 6), "delete " + path + " " + flag);
            } catch (ConnectException ce) {
                logger.info("Connect Rebunder Server " + rebunderServer + " Failed. sync log ...");
                rebunderLog(path.substring(0, path.indexOf("/inbox/") + 6), "delete " + path + " " + flag);
            }
        }

        return rtnValue;
    }


    /**
     * This method is used to get the content of the file.
     * The parameter is the pathname of the file name.
     *
     * @param path the name of the file you want to read
     * @return String return the content of the file you want to read
     * @throws RemoteException this method may throw some exceptions, so catch it.
     */
    public String read(String path) throws RemoteException {
        // Content travels as a String, so rsync, rsync1 and rsync2, which copy files through read
        // and write, move text rather than raw bytes.
        FileManage fm = new FileManage();
        try {
            return fm.read(path);
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        } catch (Exception e) {
            logger.error("error founded", e);
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }
    }

    /**
     * This method is used to change the content of the file.
     * The first parameter is the file pathname.
     * The other contain the change content of the file .
     *
     * @param path    the pathname of the file you want to change
     * @param context new content of the file
     * @throws RemoteException this method may throw some exceptions, so catch it.
     */
    public void write(String path, String context) throws RemoteException {
        // Unlike the changing methods above, write is never repeated to the peer. Written mail
        // reaches the peer through deliverMail, rsync or the flush log instead.
        FileManage fm = new FileManage();
        try {
            fm.write(path, context);
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        } catch (Exception e) {
            logger.error("error founded", e);
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }

    }

    /**
     * Move a file from one path to another one.
     * The first parameter is The oldfile pathname.
     * The second parameter is newfile pathname.
     * If the file is moved Successfully, return true , otherwise, return false.
     *
     * @param oldpath old path of the moved file
     * @param newpath new path of the moved file
     * @return boolean If the file is moved Successfully, return true , otherwise, return false.
     * @throws RemoteException this method may throw some exceptions, so catch it.
     */
    public boolean move(String oldpath, String newpath) throws RemoteException {
        // The queued 'move old new' line is repeated by rsync1 only if the new path exists locally
        // at replay time.
        FileManage fm = new FileManage();
        boolean rtnValue = false;
        try {
            rtnValue = fm.move(oldpath, newpath);
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        } catch (Exception e) {
            logger.error("error founded", e);
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }

        FileServiceinterface myServerObject = null;
        if ((rebunderServer != null) && !this.isLoop()) {
            try {
                myServerObject = (FileServiceinterface) Naming.lookup("//" + rebunderServer +
                        "/zalrorex");
                myServerObject.move(oldpath, newpath);
            } catch (MalformedURLException e) {
                logger.error("MalformedURLException " + rebunderServer + " Failed");
            } catch (NotBoundException e) {
                logger.info("NotBoundException " + rebunderServer + " Failed");
                rebunderLog(oldpath.substring(0, oldpath.indexOf("/inbox/") + 6),
                        "move " + oldpath + " " + newpath);
            } catch (ConnectException ce) {
                logger.info("Connect Rebunder Server " + rebunderServer + " Failed. sync log ...");
                rebunderLog(oldpath.substring(0, oldpath.indexOf("/inbox/") + 6),
                        "move " + oldpath + " " + newpath);
            }
        }

        return rtnValue;
    }

    /**
     * Copy a file from one path to another one.
     * The first parameter is The oldfile pathname.
     * The second parameter is the newfile's pathname .
     * If the file is copied Successfully, return true , otherwise, return false.
     *
     * @param oldpath the old pathname of the copied file
     * @param newpath the new pathname of the copied file
     * @return boolean If the file is copied Successfully, return true , otherwise, return false.
     * @throws RemoteException this method may throw some exceptions, so catch it.
     */
    public boolean copy(String oldpath, String newpath) throws RemoteException {
        // rsync1 repeats a queued copy only when both paths exist locally at replay time.
        FileManage fm = new FileManage();
        boolean rtnValue = false;
        try {
            rtnValue = fm.copy(oldpath, newpath);
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        } catch (Exception e) {
            logger.error("error founded", e);
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }
        FileServiceinterface myServerObject = null;
        if ((rebunderServer != null) && !this.isLoop()) {
            try {
                myServerObject = (FileServiceinterface) Naming.lookup("//" + rebunderServer +
                        "/zalrorex");
                myServerObject.copy(oldpath, newpath);
            } catch (MalformedURLException e) {
                logger.error("MalformedURLException " + rebunderServer + " Failed");
            } catch (NotBoundException e) {
                logger.info("NotBoundException " + rebunderServer + " Failed");
                rebunderLog(oldpath.substring(0, oldpath.indexOf("/inbox/") + 6),
                        "copy " + oldpath + " " + newpath);
            } catch (ConnectException ce) {
                logger.info("Connect Rebunder Server " + rebunderServer + " Failed. sync log ...");
                rebunderLog(oldpath.substring(0, oldpath.indexOf("/inbox/") + 6),
                        "copy " + oldpath + " " + newpath);
            }
        }
        return rtnValue;
    }

    /**
     * Get the parent path of the given path.
     *
     * @param path the pathname to look up
     * @return String the parent path
     * @throws RemoteException this method may throw some exceptions, so catch it.
     */
    public String getParentPath(String path) throws RemoteException {
        FileManage fm = new FileManage();
        try {
            return fm.getParentPath(path);
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        } catch (Exception e) {
            logger.error("error founded", e);
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }
    }

    /**
     * Returns the user's mailbox root path, from the cache if present, else from LDAP together
     * with the quota, which are then cached as a MailUser. Any failure is logged and gives null
     * without caching, so the next call retries LDAP. enoughSpace relies on this call having
     * cached the user first.
     */
    private String getMailPathFromLdap(String email) {
        if (email == null) {
            return null;
        }
        usermanage user = null;
        String username = "";
        String mailpath = null;
        // A cache hit skips LDAP entirely, so later LDAP changes to path or quota are not seen
        // here, except quota updates made through updateUserSize.
        MailUser muser = (MailUser) users.get(email);
        if (muser != null) {
            return muser.mailPath;
        }
        try {
            if (debug) {
                logger.info("Try to get mailpath for user " + email + "....");
            }
            user = connectUserLdap(email);
            // 'user@domain' splits into 'user' and 'domain', and the domain is passed to LDAP as
            // the second lookup key.
            username = email.substring(0, email.indexOf("@"));
            String fieldname = email.substring(email.indexOf("@") + 1);
            mailpath = user.getUserRootPath(username, fieldname);
            long max = user.getUserMaxSize(username, fieldname);
            if (debug) {
                logger.info("getUserMaxSize=" + max);
            }
            muser = new MailUser(mailpath, max);
            users.put(email, muser);
        } catch (Exception ex) {
            logger.info("Search user (" + email + ") mailbox path failed: " + ex.getMessage());
        } finally {
            disConnect(user);
        }
        return mailpath;
    }

    /**
     * Null-tolerant release used in finally blocks; errors are swallowed so a failed disconnect
     * never replaces the result being returned.
     */
    private void disConnect(usermanage user) {
        try {
            if (user != null) {
                user.disConnect();
            }
        } catch (Exception ex) {
            logger.info("user.disconnect failed. why?");
        }
    }

    /**
     * Tries the LDAP server on this host first. Only if that connect throws LdapException does it
     * open a fresh connection to the peer host with the same bind identity and credentials. A
     * failure of that second attempt propagates to the caller.
     */
    private usermanage connectUserLdap(String email) throws LdapException {
        usermanage user = new usermanage();
        try {
            user.connect("127.0.0.1", 389, "cn=root,o=mailhost.example,c=ch", "simple",
                    "LDAP_PASSWORD_PLACEHOLDER");
        } catch (LdapException ldape) {
            logger.info("Search user (" + email +
                    ") mailbox path from local failed, try rebunder Server " + rebunderServer +
                    " ...");
            user = new usermanage();
            user.connect(rebunderServer, 389, "cn=root,o=mailhost.example,c=ch", "simple",
                    "LDAP_PASSWORD_PLACEHOLDER");
        }
        return user;
    }

    /**
     * Builds a name unused at the time of the check: path + flag + current millis + a random
     * double, such as '/mailbox/u' + '/in' + millis + '0.42…'. On a clash it retries with fresh
     * time and random values plus a '_count' suffix, counting 1, 2 and so on.
     */
    private String getFileName(String filePath, String flag) {
        int count = 0;
        String newfilename = filePath + flag + System.currentTimeMillis() + Math.random();
        while (true) {
            if (new File(newfilename).exists()) {
                count++;
                newfilename = filePath + flag + System.currentTimeMillis() + Math.random() + "_" +
                        count;
            } else {
                break;
            }
        }
        return newfilename;
    }

    /**
     * Last-resort storage: writes the content as text through write under a fresh name and returns
     * that name.
     */
    private String saveMail(String filePath, String flag, String content) throws RemoteException {
        String newFileName = getFileName(filePath, flag);
        write(newFileName, content);
        return newFileName;
    }

    /**
     * Copies srcFile with /bin/cp to a fresh name under targetPath. It returns the name on exit
     * status 0; a non-zero status, a failed start or an interrupted wait all give null.
     */
    private String cpMail(String srcFile, String targetPath, String flag) {
        String newfilename = getFileName(targetPath, flag);
        try {
            Process process = Runtime.getRuntime().exec(new String[] {"/bin/cp", srcFile, newfilename});
            if (process.waitFor() == 0) {
                return newfilename;
            }
            logger.error("copy file failed.");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * ln without -s makes a hard link, so each stored copy shares the temporary file's data
     * without duplicating it. Hard links need source and target on one file system; otherwise ln
     * fails and the caller falls back to copying.
     */
    private String linkMail(String srcFile, String targetPath, String flag) {
        String newfilename = getFileName(targetPath, flag);
        try {
            Process process = Runtime.getRuntime().exec(new String[] {"/bin/ln", srcFile, newfilename});
            if (debug) {
                logger.info("/bin/ln  " + srcFile + " " + newfilename);
            }
            if (process.waitFor() == 0) {
                return newfilename;
            }
            logger.error("Link file failed.");
            // On failure, ln's error output is read and logged in chunks of up to 1024 bytes.
            InputStream is = process.getErrorStream();
            byte[] b = new byte[1024];
            int i = 0;
            while ((i = is.read(b)) > 0) {
                logger.info(new String(b, 0, i));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores one copy of a mail in a user's folder, trying the cheapest way first: hard link to
     * the temporary file, then a copy, then writing content as text. With no temporary file only
     * the text write is tried; with no content either, it returns null without error. Any other
     * path that ends with no name throws RemoteException.
     */
    private String quickSaveMail(String filePath, String flag, String tempfilename, byte[] content)
            throws RemoteException {
        String newfilename = null;
        if (tempfilename != null) {
            newfilename = linkMail(tempfilename, filePath, flag);
            if (newfilename == null) {
                newfilename = cpMail(tempfilename, filePath, flag);
                if (newfilename == null) {
                    if (content != null) {
                        // new String(content) decodes the bytes with the platform default charset.
                        newfilename = saveMail(filePath, flag, new String(content));
                    }
                }
            }
        } else {
            if (content == null) {
                return null;
            } else {
                newfilename = saveMail(filePath, flag, new String(content));
            }
        }
        if (newfilename == null) {
            throw new RemoteException(
                    "异常类型:IOException\n异常信息: 保持用户到用户发件箱错误\n解决方法:检查数据库是否正常启动，并正确配置");

        }
        return newfilename;
    }

    /**
     * Delivers one mail and reports recipients it could not serve. Bit value 1 of flag means send;
     * otherwise the mail is saved as a draft of from. When sending, bit value 4 also saves a copy
     * for the sender, so flag 5 sends with a sent copy and flag 4 alone saves a draft. Returns
     * null when every recipient was served.
     */
    public String[][] transfermail(byte[] content, String from, String[] to, String[] cc,
            String[] bcc, int flag) throws RemoteException {

        long start = System.currentTimeMillis();
        int tocount = 0;
        // The count only feeds the trace message; a null list counts as zero.
        if (to != null) {
            tocount += to.length;
        }
        if (cc != null) {
            tocount += cc.length;
        }
        if (bcc != null) {
            tocount += bcc.length;
        }
        List errorUsers = new LinkedList();
        List spacefullUsers = new LinkedList();

        if (debug) {
            logger.info(Thread.currentThread().getName() + " <" + start +
                    "> Try transfer mail, from " + from + " to " +
                    (to != null && to.length > 0 ? to[0] + "..(" + tocount + ")..." : " (" + tocount + ")"));
        }

        String tempfilename = null;

        FileServiceinterface myServerObject = null;

        // The peer is looked up once per delivery. An unbound, malformed or unreachable peer
        // leaves myServerObject null, which later turns each stored file into a 'newFile' line in
        // the flush log. Any other RemoteException from the lookup leaves the method before
        // anything is written.
        if (rebunderServer != null) {
            try {
                myServerObject = (FileServiceinterface) Naming.lookup("//" + rebunderServer +
                        "/zalrorex");
                if (debug) {
                    logger.info(Thread.currentThread().getName() + " find rebunderServer " +
                            rebunderServer + " OK.");
                }
            } catch (MalformedURLException e) {
                logger.error(Thread.currentThread().getName() + " MalformedURLException " +
                        rebunderServer + " Failed");
            } catch (NotBoundException e) {
                logger.error(Thread.currentThread().getName() + " NotBoundException " +
                        rebunderServer + " Failed");
            } catch (ConnectException ce) {
                logger.info(Thread.currentThread().getName() + " Connect Rebunder Server " +
                        rebunderServer + " Failed. sync log ...");
            }
        } else {
            if (debug) {
                logger.info(Thread.currentThread().getName() + " Skipped finding rebunderServer " +
                                rebunderServer);

            }
        }

        try {
            // A temporary name is chosen in both branches, but the file is only written when
            // sending.
            tempfilename = getFileName("/mailbox/mailtemp/", "");
            if ((flag & 1) == 1) {
                // The mail is written once to the temporary file; every stored copy below is then
                // linked or copied from it.
                this.deliverMail(content, tempfilename);
                if (debug) {
                    logger.info(Thread.currentThread().getName() + "create origial mail file: " +
                            tempfilename + " cost " + (System.currentTimeMillis() - start));
                }

                if ((flag & 4) == 4) {
                    // This lookup also caches the sender's quota, which enoughSpace needs just
                    // after.
                    String sentpath = getMailPathFromLdap(from);
                    if (sentpath == null) {
                        logger.error("SAVE TO SENT::Get user " + from + " root path failed.");
                        File f = new File(tempfilename);
                        // The temporary file is removed before throwing, so a failed send leaves
                        // nothing behind in the temp folder.
                        if (!f.delete()) {
                            logger.error("Delete temp mail " + tempfilename +
                                            " failed, when get root path failed.");
                        }
                        throw new RemoteException(
                                "异常类型:IOException\n异常信息: 获得用户邮箱根目录错误\n解决方法:检查数据库是否正常启动，并正确配置");
                    }
                    if (debug) {
                        logger.info("try to SAVE TO SENT.....");
                    }
                    if (debug) {
                        logger.info(Thread.currentThread().getName() +
                                        " check user used space for " + from + "....");
                    }
                    // content.length, the mail size in bytes, is added to the sender's current
                    // folder size for the quota check.
                    if (!enoughSpace(from, content.length)) {
                        logger.error(Thread.currentThread().getName() + " sent to user " + from +
                                " failed for not have enough space.");
                        new File(tempfilename).delete();
                        throw new RemoteException("用户空间已经满。");
                    }
                    if (debug) {
                        logger.info(Thread.currentThread().getName() + " deliver mail to " + from +
                                "....");
                    }

                    // Sent copies are named from the sender's root path plus '/sn' and the unique
                    // suffix.
                    String newfilename = quickSaveMail(sentpath, "/sn", tempfilename, content);
                    if ((rebunderServer != null) && (myServerObject != null)) {
                        if (debug) {
                            logger.info(Thread.currentThread().getName() +
                                    " try to deliver mail to rebunder server.....");
                        }
                        try {
                            // The peer receives the raw bytes at the same path. If that fails, the
                            // path is queued as 'newFile', so rsync1 later copies the stored file
                            // over.
                            myServerObject.deliverMail(content, newfilename);
                        } catch (RemoteException e) {
                            logger.info("User " + from + " save mail to rebunder server : " +
                                    newfilename + " failed.");
                            rebunderLog(sentpath, "newFile " + newfilename);
                        }
                    } else if ((rebunderServer != null) && (myServerObject == null)) {
                        rebunderLog(sentpath, "newFile " + newfilename);
                    }
                    if (debug) {
                        logger.info(Thread.currentThread().getName() + " SAVED in SENT (cost " +
                                        (System.currentTimeMillis() - start) + "). try to send to other...");
                    }
                }
                if (debug) {
                    logger.info(Thread.currentThread().getName() +
                                    " try to deliver mail to  TO CC and BCC ....");
                }
                // Runs the same delivery for to, cc and bcc in that order. A null list is skipped,
                // and an address listed twice gets two separate copies.
                for ( int j = 0; j < 3; j++) {
                    String[] recipients = null;
                    if (j == 0) {
                        recipients = to;
                    }
                    if (j == 1) {
                        recipients = cc;
                    }
                    if (j == 2) {
                        recipients = bcc;
                    }
                    if (recipients != null) {
                        for ( int i = 0; i < recipients.length; i++) {
                            String sentpath = getMailPathFromLdap(recipients[i]);
                            if (sentpath == null) {
                                logger.error(
                                        "user " + recipients[i] + " does not found");
                                // Addresses whose mailbox path could not be obtained are collected
                                // rather than failing the whole send.
                                errorUsers.add(recipients[i]);
                            } else {
                                if (debug) {
                                    logger.info(Thread.currentThread().getName() +
                                                    " try to check used space for " + recipients[i] +
                                                    " ....");
                                }

                                if (!enoughSpace(recipients[i], content.length)) {
                                    logger.error("sent to user " + recipients[i] +
                                            " failed for not have enough space.");
                                    spacefullUsers.add(recipients[i]);
                                } else {
                                    if (debug) {
                                        logger.info(Thread.currentThread().getName() +
                                                        " try to deliver mail to " + recipients[i] + " ....");
                                    }
                                    // Inbox copies use '/in' after the recipient's root path.
                                    String newfilename =
                                            quickSaveMail(sentpath, "/in", tempfilename, content);
                                    if ((rebunderServer != null) && (myServerObject != null)) {
                                        try {
                                            myServerObject.deliverMail(content, newfilename);
                                        } catch (RemoteException e) {
                                            logger.info("User " + recipients[i] +
                                                    " deliver mail to rebunder server : " +
                                                    newfilename + " failed.");
                                            rebunderLog(sentpath, "newFile " + newfilename);
                                        }
                                    } else if ((rebunderServer != null) && (myServerObject == null)) {
                                        rebunderLog(sentpath, "newFile " + newfilename);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Draft branch: no temporary file was written, so quickSaveMail's link and copy
                // attempts fail and the content is written as text under a '/dn' name.
                String mailpath = getMailPathFromLdap(from);
                if (debug) {
                    logger.info(Thread.currentThread().getName() +
                                    " SAVE TO DRAFT:: Get path for user " + from + "'s path is " +
                                    mailpath);
                }
                if (mailpath == null) {
                    logger.error("SAVE TO DRAFT:: Get user " + from + " root path failed.");
                    throw new RemoteException(
                            "异常类型:IOException\n异常信息: 获得用户邮箱根目录错误\n解决方法:检查数据库是否正常启动，并正确配置");
                }

                if (!enoughSpace(from, content.length)) {
                    logger.error("sent to user " + from +
                            " failed for not have enough space.");
                    throw new RemoteException("用户空间已经满。");
                }
                String dfile = quickSaveMail(mailpath, "/dn", tempfilename, content);
                if ((rebunderServer != null) && (myServerObject != null)) {
                    try {
                        myServerObject.deliverMail(content, dfile);
                    } catch (RemoteException e) {
                        logger.info("User " + from + " save mail to rebunder server : " + dfile +
                                        " failed.");
                        rebunderLog(mailpath, "newFile " + dfile);
                        // A draft whose peer copy failed is queued and still returns null, the
                        // same as success.
                        return null;
                    }
                } else if ((rebunderServer != null) && (myServerObject == null)) {
                    rebunderLog(mailpath, "newFile " + dfile);
                }
                if (debug) {
                    logger.info(Thread.currentThread().getName() + " User " +
                                    from + " save mail in draft: " + dfile + " OK.");
                }
                return null;
            }

            // Only the sending branch reaches here. The temporary file can go because each stored
            // copy is a hard link or an independent copy.
            File f = new File(tempfilename);
            if (!f.delete()) {
                logger.error("Delete temp mail " + tempfilename + " failed.");
            }

            if (debug) {
                logger.info(Thread.currentThread().getName() + " <" + start +
                        "> Delete original mail " + tempfilename + " finished. total cost " +
                        (System.currentTimeMillis() - start));
            }
            if (!errorUsers.isEmpty() || !spacefullUsers.isEmpty()) {
                // Row 0 lists addresses without a mailbox path and row 1 those over quota; either
                // row may be empty when only the other has entries.
                return new String[][]{(String[]) errorUsers.toArray(new String[0]),
                        (String[]) spacefullUsers.toArray(new String[0])};
            } else {
                return null;
            }

        } catch (IOException ioe) {
            // Quota and path failures thrown above as RemoteException are IOExceptions too, so
            // they are rewrapped here with their text inside the new message.
            logger.error("error found ", ioe);
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查文件名是否合法或文件是否存在");
        } catch (Exception e) {
            logger.error("error found ", e);
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }
    }

    /**
     * Checks quota from the cached MailUser only, and a user not in the cache counts as having no
     * space. Example: folder 900, mail 200, quota 1000 gives 1100 > 1000, so false; with quota
     * 1100 the mail fits, since equality passes. A failure to measure the folder also gives false.
     */
    private boolean enoughSpace(String user, int mailSize) {
        MailUser mu = (MailUser) users.get(user);
        if (mu == null) {
            return false;
        }
        try {
            long dirsize = this.getDirSize(mu.mailPath);
            if ((dirsize + mailSize) > (mu.maxSize)) {
                logger.info("User do not have enough space: " + dirsize + "+" + mailSize + ">" +
                        mu.maxSize);
                // Thrown only to share the false return with a getDirSize failure through the
                // catch below.
                throw new RemoteException("用户空间不足。");
            }
        } catch (RemoteException e) {
            return false;
        }
        return true;
    }

    /**
     * True when the current RMI call comes from the peer, with the host string from getClientHost
     * compared exactly with rebunderServer. It is also true when running outside any RMI call. The
     * changing methods use it so a change is not repeated back to the server it came from.
     */
    private boolean isLoop() {
        // get client's hostname
        String clientip = null;
        try {
            clientip = getClientHost();
        } catch (ServerNotActiveException e1) {
            e1.printStackTrace();
            return true;
        }
        return clientip.equals(rebunderServer);
    }

    /**
     * Forwards a stored mail. It parses the file as a MIME message and wraps its content as the
     * single body part of a new message with subject 'Fw: ' plus the old subject. It then
     * serializes it and delivers through transfermail with flag 1, storing inbox copies without a
     * sent copy. A path that is not a file leaves message null, and the resulting failure is
     * reported as RemoteException.
     */
    public void TransmitMail(String filename, String from, String[] to) throws RemoteException {
        try {
            Session session = null;
            MimeMessage message = null;
            // The JVM's system properties configure the mail Session, and no authenticator is
            // given.
            Properties props = System.getProperties();
            session = Session.getInstance(props, null);
            File ft = new File(filename);
            if (ft.isFile()) {
                FileInputStream fin = new FileInputStream(ft);
                message = new MimeMessage(session, fin);
                fin.close();
            }

            Message forward = new MimeMessage(session);

            forward.setSubject("Fw: " + message.getSubject());
            forward.setFrom(new InternetAddress(from));

            InternetAddress[] toaddress = new InternetAddress[to.length];
            for ( int i = 0; i < to.length; i++) {
                toaddress[i] = new InternetAddress(to[i]);
            }
            forward.setRecipients(Message.RecipientType.TO, toaddress);
            Multipart multipart = new MimeMultipart();
            BodyPart messageBodyPart = new MimeBodyPart();
            // Reusing the DataHandler carries the original body, with its own content type, into
            // the new part.
            messageBodyPart.setDataHandler(message.getDataHandler());

            multipart.addBodyPart(messageBodyPart);
            forward.setContent(multipart);

            forward.setSentDate(new Date());
            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            forward.writeTo(ba);
            byte[] content = ba.toByteArray();
            // transfermail's list of unknown or over-quota recipients is not passed back to the
            // caller here.
            this.transfermail(content, from, to, null, null, 1);
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查文件名是否合法或文件是否存在");
        } catch (Exception e) {
            logger.error("error founded", e);
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }

    }

    /**
     * Returns the raw bytes from FileManage, converting failures into RemoteException like the
     * other wrappers.
     */
    public byte[] fileDownload(String filename) throws RemoteException {
        FileManage fm = new FileManage();
        try {
            return fm.fileDownload(filename);
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查文件名是否合法或文件是否存在");
        } catch (Exception e) {
            logger.error("error founded", e);
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }
    }

    public String checkre(String filename) throws RemoteException
    {
        FileManage fm = new FileManage();
        try {
            return fm.checkre(filename);
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            System.out.print(ioe.getMessage());
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        } catch (Exception e) {
            logger.error("error founded", e);
            System.out.print(e.getMessage());
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }
    }

    /**
     * All search criteria go to FileManage unchanged, and the date flag and the two dates are
     * interpreted there.
     */
    public ArrayList searchmail(String path, String subject, String from, boolean date,
            Date startdate, Date enddate, String readtag) throws RemoteException
    {
        FileManage fm = new FileManage();
        try {
            return fm.searchmail(path, subject, from, date, startdate, enddate, readtag);
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            System.out.print(ioe.getMessage());
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        } catch (Exception e) {
            logger.error("error founded", e);
            System.out.print(e.getMessage());
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }
    }

    public int getTotalMailNum(String dirpath, String index) throws RemoteException {
        FileManage fm = new FileManage();
        try {
            return fm.getTotalMailNum(dirpath, index);
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            System.out.print(ioe.getMessage());
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        } catch (Exception e) {
            logger.error("error founded", e);
            System.out.print(e.getMessage());
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }
    }

    /**
     * Uses the same three-row layout as fileList, but for one page of names chosen by
     * FileManage.pages. fileheadDownload is called twice per name, once per header row.
     */
    public String[][] fileHeadPage(String dirpath, int page, int sortField, boolean mode,
            int count, String index) throws RemoteException {
        FileManage fm = new FileManage();
        String[] rtnValue = null;
        String[][] re = null;
        try {
            rtnValue = fm.pages(dirpath, page, sortField, mode, count, index);

            re = new String[3][rtnValue.length];

            for (int i = 0; i < rtnValue.length; i++) {
                re[1][i] = fm.fileheadDownload(dirpath, rtnValue[i])[1];
                re[0][i] = fm.fileheadDownload(dirpath, rtnValue[i])[0];
                re[2][i] = rtnValue[i];
            }

            return re;
        } catch (IOException ioe) {
            logger.error("error founded", ioe);
            System.out.print(ioe.getMessage());
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() + "\n解决方法:检查目录路径是否正确");
        } catch (Exception e) {
            logger.error("error founded", e);
            System.out.print(e.getMessage());
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }
    }

    /**
     * A negative size marks a missing mailbox folder. It is created here, but the negative value
     * is still returned to the caller.
     */
    public long getDirSize(String path) throws RemoteException {
        FileManage fm = new FileManage();
        long re = 0L;
        try {
            long start = System.currentTimeMillis();
            re = fm.getDirSize(path);
            if (re < 0) {
                logger.info(
                        "UserMailboxPath (" + path + ") not exist, create now.");
                fm.makedir(path);
            }

            if (debug) {
                logger.info(Thread.currentThread().getName() + " GetDirSize: " + re + " path " +
                        path + " cost " + (System.currentTimeMillis() - start));
            }
            return re;
        } catch (Exception e) {
            logger.error(Thread.currentThread().getName() + " error founded", e);
            throw new RemoteException("异常类型:" + e.toString() + "\n异常信息:" + e.getMessage() + "\n解决方法:检查参数是否正确");
        }
    }

    /**
     * Batch form that delegates to FileManage without converting errors, and it is not declared to
     * throw RemoteException.
     */
    public long[] getDirSize(String[] path) {

        FileManage fm = new FileManage();
        return fm.getDirSize(path);
    }

    public static void main(String[] args) throws IOException {
    }

    /**
     * Sets the static peer host for all instances. It must match the host string RMI reports for
     * the peer's calls for isLoop to recognise them.
     */
    public void setRebunderServer(String ip) throws IOException {
        rebunderServer = ip;
    }

    /**
     * Writes the raw bytes to filename, replacing any existing file; transfermail calls it on the
     * peer to store each copy there. The parent folder must already exist for FileOutputStream to
     * open the file.
     */
    public void deliverMail(byte[] content, String filename) throws RemoteException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            out.write(content);
        } catch (IOException ioe) {
            logger.error("error found when save file " + filename, ioe);
            throw new RemoteException("异常类型:IOException\n异常信息:" + ioe.getMessage() +
                            "\n解决方法:检查文件名是否合法或磁盘空间是否足够");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * update some user's maxSize info in Cache
     *
     * @param username
     * @param fieldname
     * @param maxsize
     * @throws RemoteException
     */
    public void updateUserSize(String username, String fieldname, int maxsize) throws RemoteException {
        // Updates only the cached quota of user@domain. An uncached user is skipped and gets its
        // quota from LDAP on first lookup; the put stores the same object again under its key.
        String email = username + "@" + fieldname;
        MailUser muser = (MailUser) users.get(email);
        if (muser != null) {
            if (debug) {
                logger.info(
                        "change UserMaxSize from " + muser.maxSize + " to " + maxsize + " for user " + email + " in cache");
            }
            muser.maxSize = maxsize;
            users.put(email, muser);
        } else {
            if (debug) {
                logger.info("Not found user " + email + " in cache, skipped");
            }
        }
    }
}
