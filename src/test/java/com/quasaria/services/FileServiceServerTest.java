/*
 * Starts the quasaria server with no arguments through the shared support, then checks that its
 * name is bound in the local RMI registry.
 */
package com.quasaria.services;

import static org.junit.Assert.assertNotNull;

import java.rmi.Naming;

import org.junit.Test;

import support.Services;

public class FileServiceServerTest {

	@Test
	public void startsAndBindsItsName() throws Exception {
		Services.server("127.0.0.1", Services.QUASARIA);
		assertNotNull(Naming.lookup("//127.0.0.1/quasaria.mailservice"));
	}
}
