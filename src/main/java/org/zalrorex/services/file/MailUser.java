/*
 * Pairs a mail directory path with its size limit, both package-private fields.
 */
package org.zalrorex.services.file;

class MailUser {

    String mailPath = null;
    long maxSize = 0;

    MailUser(String path, long size) {
        mailPath = path;
        maxSize = size;
    }
}
