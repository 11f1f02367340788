/*
 * Holds one address's cached mailbox path and quota, as read from LDAP.
 */
package com.quasaria.services;

class MailUser {
	String mailPath = null;
	long maxSize = 0;
	MailUser(String path, long size) {
		mailPath = path;
		maxSize = size;
	}
}
