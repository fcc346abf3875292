package com.cyderel.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyderel.entity.user.User;
import com.cyderel.entity.user.UserRole;
import com.cyderel.entity.user.UserSession;
import com.cyderel.ext.realm.UserRealm;
import com.cyderel.persistence.ops.UserOps;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class H2StoreTest {

    @TempDir
    Path dir;

    private String url() {
        return "jdbc:h2:file:" + dir.resolve("cyderel");
    }

    private PersistenceService<?> open() throws Exception {
        return PersistenceServiceFactory.loadPersistenceService(url(), false);
    }

    @Test
    void newStoreGetsEveryTableOfTheModel() throws Exception {
        open().dispose();
        Set<String> tables = new TreeSet<>();
        try (Connection con = DriverManager.getConnection(url(), "sa", "");
                ResultSet rs = con.getMetaData().getTables(null, "PUBLIC", "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME").toLowerCase());
            }
        }
        Set<String> model = new DefaultPersistenceModel().getAllRelationDefinitions().stream()
                .map(r -> r.getName().toLowerCase()).collect(Collectors.toCollection(TreeSet::new));
        assertEquals(model, tables);
    }

    @Test
    void sessionRoundTripThroughUserOps() throws Exception {
        PersistenceService<?> store = open();
        try {
            UserOps ops = store.localUserOps();
            assertTrue(ops.saveUserSession(new UserSession("tok-1", "u1", "cli", UserRole.ADMIN, true)));
            UserSession read = ops.fetchUserSession("tok-1");
            assertEquals("u1", read.getUserId());
            assertEquals(UserRole.ADMIN, read.getAuthorizedAs());
            assertTrue(read.isActive());

            assertTrue(ops.deactivateUserSession("tok-1"));
            assertFalse(ops.fetchUserSession("tok-1").isActive());

            assertTrue(ops.deleteUserSession("tok-1"));
            assertNull(ops.fetchUserSession("tok-1"));
        } finally {
            store.dispose();
        }
    }

    @Test
    void secondStartOnTheSameFolderKeepsTheData() throws Exception {
        PersistenceService<?> store = open();
        User user = User.builder().userId("u1").name("User One").email("u1@acme.example")
                .realm(UserRealm.Type.NATIVE).active(true).secret("s").build();
        assertTrue(store.localUserOps().create(user));
        store.dispose();

        store = open();
        try {
            assertEquals(user, store.localUserOps().fetchUser("u1"));
        } finally {
            store.dispose();
        }
    }
}
