/*
 * Starts the file service from the command line: it checks for exactly one argument, loads log4j
 * settings from a fixed path, builds the service object and either binds the given rebunder server
 * or skips binding. Each failure ends the process with its own exit code.
 */
package org.zalrorex.services.file;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class FileServiceServer {

    /**
     * 应用程序入口
     * @args 参数列表 ，当前参数数目：1, 参数0为rebunder服务器IP，或null(不连rebunder）
     **/
    public static void main(String[] argv) {

	if(argv.length!=1) {
            System.out.println("Please input rebunder server IP as argument, 'null' means no rebunder server.");
            System.exit(-1);
        }
        try{
            PropertyConfigurator.configure("/fileservice/log4j.properties");
            Logger logger = Logger.getLogger("FileServiceServer");
            logger.info("FileService is Restarting... \r\n"+"**************Log recorder is ready! ******************\r\n");
            FileServiceImpl implementation = new FileServiceImpl("zalrorex");
            // The match ignores case, so "NULL" or "Null" also skips binding.
            if (!argv[0].equalsIgnoreCase("null")) {
                try {
                    implementation.setRebunderServer(argv[0]);
                } catch (IOException ioe) {
                    // Only an IOException from binding exits with -2; any other exception falls
                    // through to the outer handler.
                    System.err.println("Bind rebunder server failed: "+ioe.getMessage());
                    System.exit(-2);
                }
                System.out.println("Set rebunder server ip "+argv[0]);
                logger.info("Set rebunder server ip "+argv[0]);
            } else {
                System.out.println("Rebunder server ip equals null, skipped");
                logger.info("Rebunder server ip equals null, skipped");
            }
            System.out.println("zalrorex ready");
            logger.info("redflag mail services ready");
        } catch(Exception e) {
            System.err.println("Exception occurred: " + e);
            System.exit(-3);
        }
    }
}
