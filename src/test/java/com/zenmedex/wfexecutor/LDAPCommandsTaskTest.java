/*
 * Runs an in-memory UnboundID LDAP directory on loopback and registers its credentials in the
 * shared RemoteCredentialsStore under "directory". LDAP tasks then add, change and delete entries
 * through it. Each change is checked by reading the entry straight from the server. A remote
 * system id with no stored credentials must throw, and changing a missing entry must fail the
 * task.
 */
package com.zenmedex.wfexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.zenmedex.WorkflowRunException;
import com.zenmedex.api.wf.tasks.LDAPTaskDefinition;
import com.zenmedex.api.wf.tasks.LdapChangeType;
import com.zenmedex.api.wf.tasks.TaskAttribute;
import com.zenmedex.wfexecutor.remote.LDAPCredentials;
import com.zenmedex.wfexecutor.remote.RemoteCredentialsStore;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LDAPCommandsTaskTest {
    /**
     * Root of the directory and the base stored in the credentials; relative entry names are
     * appended to it.
     */
    private static final String BASE = "dc=example,dc=com";
    private static InMemoryDirectoryServer server;

    @BeforeAll
    static void startDirectory() throws Exception {
        // The only bind identity is cn=admin with its password, matching the LDAPCredentials
        // registered below.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials("cn=admin", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // A null schema turns off schema checking, so entries can carry any object classes and
        // attributes.
        config.setSchema(null);
        server = new InMemoryDirectoryServer(config);
        // The root and ou=people entries must exist before tasks add entries beneath them.
        server.add("dn: " + BASE, "objectClass: domain", "dc: example");
        server.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        server.startListening();
        // The store is a singleton, so this registration persists for every test in the class and
        // is what ldapRemoteSystemId "directory" finds.
        RemoteCredentialsStore.getInstance().put("directory",
                new LDAPCredentials("ldap://127.0.0.1:" + server.getListenPort(), BASE, "cn=admin", "secret"));
    }

    @AfterAll
    static void stopDirectory() {
        // Passing true closes existing client connections as the server shuts down.
        server.shutDown(true);
    }

    @Test
    void addsModifiesAndDeletesAnEntry() throws Exception {
        // Covers a bare cn value, a relative name with "=", and a name with an escaped comma and
        // "=" inside the cn value.
        for (String cn : List.of("jdoe", "cn=jroe,ou=people", "cn=Doe\\, J=D,ou=people")) {
            // A cn containing "=" is taken as a relative name: "cn=jroe,ou=people" becomes
            // "cn=jroe,ou=people,dc=example,dc=com". A bare value gets "cn=" prefixed, so "jdoe"
            // becomes "cn=jdoe,dc=example,dc=com".
            String dn = cn.contains("=") ? cn + "," + BASE : "cn=" + cn + "," + BASE;
            // ADD creates the entry with the listed attributes; mail comes from the MAIL input set
            // in run().
            run(ldap("directory", LdapChangeType.ADD, cn, "objectClass=person", "sn=Doe", "mail=${inputs.MAIL}"));
            assertEquals("j@example.com", server.getEntry(dn).getAttributeValue("mail"));

            run(ldap("directory", LdapChangeType.REPLACE_ATTRIBUTES, cn, "sn=Smith"));
            assertEquals("Smith", server.getEntry(dn).getAttributeValue("sn"));

            run(ldap("directory", LdapChangeType.ADD_ATTRIBUTES, cn, "description=${inputs.MAIL}"));
            assertEquals("j@example.com", server.getEntry(dn).getAttributeValue("description"));

            // REMOVE_ATTRIBUTES with a value removes that mail value; the next assertions show sn
            // is untouched.
            run(ldap("directory", LdapChangeType.REMOVE_ATTRIBUTES, cn, "mail=j@example.com"));
            Entry entry = server.getEntry(dn);
            assertNull(entry.getAttribute("mail"));
            assertEquals("Smith", entry.getAttributeValue("sn"));

            // After DELETE, getEntry returns null for the same name.
            run(ldap("directory", LdapChangeType.DELETE, cn));
            assertNull(server.getEntry(dn));
        }
    }

    @Test
    void missingCredentialsOrEntryFail() throws Exception {
        // Unknown credentials are thrown out of the run as WorkflowRunException, not reported as a
        // task failure event.
        WorkflowRunException e = assertThrows(WorkflowRunException.class,
                () -> Recorder.run(Map.of(), ldap("unknown", LdapChangeType.DELETE, "jdoe")));
        assertEquals(WorkflowRunException.WFRunExceptionType.CREDENTIALS_NOT_FOUND, e.getType());

        // Replacing attributes on an entry that does not exist is reported through the usual four
        // failure events instead.
        Recorder run = Recorder.run(Map.of(), ldap("directory", LdapChangeType.REPLACE_ATTRIBUTES, "nobody", "sn=X"));
        assertEquals(List.of("workflow start", "start ldap", "failure ldap", "workflow failure"), run.events);
    }

    private static void run(LDAPTaskDefinition task) throws Exception {
        // Every change runs with MAIL set, so attributes can use ${inputs.MAIL}.
        Recorder run = Recorder.run(Map.of("MAIL", "j@example.com"), task);
        // On failure the message shows the change type, cn and the task log.
        assertTrue(run.succeeded(), task.getChangeType() + " " + task.getCn() + ": " + run.logs.get("ldap"));
    }

    /**
     * Each attribute string is split on "=": part 0 becomes the name and part 1 the value, so
     * "sn=Doe" gives sn and Doe.
     */
    private static LDAPTaskDefinition ldap(String remoteSystemId, LdapChangeType changeType, String cn, String... attributes) {
        LDAPTaskDefinition task = new LDAPTaskDefinition();
        task.setId("ldap");
        task.setName("ldap");
        task.setLdapRemoteSystemId(remoteSystemId);
        task.setChangeType(changeType);
        task.setCn(cn);
        List<TaskAttribute> list = new ArrayList<>();
        for (String attribute : attributes) {
            TaskAttribute taskAttribute = new TaskAttribute();
            taskAttribute.setName(attribute.split("=")[0]);
            taskAttribute.setValue(attribute.split("=")[1]);
            list.add(taskAttribute);
        }
        task.setAttributes(list);
        return task;
    }
}
