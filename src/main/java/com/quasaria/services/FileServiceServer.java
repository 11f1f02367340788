/*
 * Starts the mail file service: configures log4j from /fileservice/log4j.properties, then creates
 * FileServiceImpl, which binds itself as quasaria.mailservice. Any failure is printed to standard
 * output.
 */
package com.quasaria.services;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class FileServiceServer {

    public static void main(String[] argv) {
        try {
        	PropertyConfigurator.configure("/fileservice/log4j.properties");
	        Logger logger = Logger.getLogger("test");
	        logger.info("FileService is Restarting... \r\nLog recorder is ready! \r\n\r\n");
	        new FileServiceImpl("quasaria.mailservice");
	        System.out.println("quasaria.mailservice ready");
	        logger.info("quasaria mail services ready");
        } catch (Exception e) {
           System.out.println("Exception occurred: " + e);
        }
    }
}
