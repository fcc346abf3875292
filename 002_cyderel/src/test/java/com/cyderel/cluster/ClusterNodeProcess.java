package com.cyderel.cluster;

import com.cyderel.bootstrap.Cyderel;
import com.cyderel.entity.user.User;
import com.cyderel.ext.realm.UserRealm;
import com.cyderel.persistence.PersistenceServiceFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

/**
 * Child process of ClusterReplicationTest: starts the server with Cyderel's own main, then answers
 * one line on stdout, starting with "@@ ", for each line read on stdin:
 * "state" (role and whether a leader is known), "write ID" (creates user ID through the
 * replicating user ops), "read ID" (FOUND or NONE in this node's own store). Ends when stdin closes.
 */
public class ClusterNodeProcess {

    public static void main(String[] args) throws Exception {
        Cyderel.main(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String answer;
            try {
                answer = answer(line.split(" "));
            } catch (Exception e) {
                answer = "ERR " + e;
            }
            System.out.println("@@ " + answer);
            System.out.flush();
        }
        System.exit(0);
    }

    private static String answer(String[] cmd) throws Exception {
        switch (cmd[0]) {
            case "state":
                Field f = ClusterNode.class.getDeclaredField("state");
                f.setAccessible(true);
                NodeState state = (NodeState) f.get(Ranger.instance().getNodeProces());
                return state.getNodeRole() + " " + (state.getLeader() != null);
            case "write":
                return String.valueOf(PersistenceServiceFactory.getPersistenceService().userOps().create(User.builder()
                        .userId(cmd[1]).name(cmd[1]).email(cmd[1] + "@example.org").realm(UserRealm.Type.NATIVE)
                        .active(true).secret("x").build()));
            case "read":
                return PersistenceServiceFactory.getPersistenceService().localUserOps().getUserById(cmd[1]) != null
                        ? "FOUND" : "NONE";
            default:
                return "ERR unknown " + cmd[0];
        }
    }
}
