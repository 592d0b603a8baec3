/*
 * Checks that getHostPortFromInterfacesFile gives host:port from a server's query line in the
 * interfaces file, and null for a server that is not listed.
 */
package sek.ase.auditor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The pom points $SYBASE at src/test/resources, which holds an interfaces file. */
class AseUtilsTest
{
	@Test
	void interfacesFileGivesTheQueryLineOfTheServer()
	{
		assertEquals("prodhost:5001", AseUtils.getHostPortFromInterfacesFile("PROD_ASE"));
		assertEquals("testhost.example.com:4100", AseUtils.getHostPortFromInterfacesFile("TEST_ASE"));
		assertNull(AseUtils.getHostPortFromInterfacesFile("NO_SUCH_ASE"));
	}
}
