/*
 * Persists users and their sessions through the inherited H2Ops helpers, with users keyed on
 * user_id and sessions on token. Sessions are inserted by saveUserSession and later either marked
 * inactive, singly by token or all active ones for a user, or deleted. Deactivation reads the row,
 * flips its active flag and writes it back under the same key, and each write reports success only
 * when exactly one row changed.
 */
package com.cyderel.persistence.ops;

import static com.cyderel.persistence.ops.WhereClause.where;

import com.cyderel.common.util.CollectionUtil;
import com.cyderel.entity.user.User;
import com.cyderel.entity.user.UserSession;

import java.util.List;

import org.h2.jdbcx.JdbcConnectionPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserOps extends H2Ops {
    private static final Logger LOGGER= LoggerFactory.getLogger(UserOps.class);
    public UserOps(JdbcConnectionPool h2ConPool) {
        super(h2ConPool);
    }

    public User getUserByName(String userName) throws PersistenceException {
        // Matches the user_id column against the argument, the same key fetchUser and getUserById
        // use; here the value goes in as a quoted literal rather than a bound parameter.
        return queryForOne(User.class,where("user_id").eq(userName));
    }

    public boolean saveUserSession(UserSession session) throws PersistenceException {
        LOGGER.info("saving user session for userId {}",session.getUserId());
        return insert(session);
    }

    public UserSession fetchUserSession(String sessionId)throws PersistenceException {
        return queryForOne(UserSession.class,where("token").eq(sessionId));
    }

    public List<User> fetchAllUsers() throws PersistenceException {
        return query(User.class,null);
    }

    public boolean deactivateUserSession(String sessionId) throws PersistenceException {
        LOGGER.info("deactivating session");
        // The token is bound to the placeholder for this read, while the update below embeds it as
        // a literal.
        UserSession session=queryForOne(UserSession.class,where("token").eq_QMark(),sessionId);
        if(session!=null){
            session.setActive(false);
            int count=update(UserSession.class,session,where("token").eq(sessionId));
            return count == 1;
        }else{
            LOGGER.error("No user session found with the given sessionId");
        }

        return false;
    }

    public User getUserById(String id) throws PersistenceException {
        return queryForOne(User.class,where("user_id").eq_QMark(),id);
    }

    public boolean deactivateAllUserSessions(String userId) throws PersistenceException {
        LOGGER.info("deactivating all user sessions for userId {}",userId);
        // Two placeholders bind in order, userId to user_id and then true to active, so only
        // sessions still active are loaded.
        List<UserSession> sessions=query(UserSession.class,where("user_id").eq_QMark().and("active").eq_QMark(),userId,true);
        if(!CollectionUtil.isNullOrEmpty(sessions)){
            LOGGER.info("Deactivating all the user sessions for user {}",userId);
            boolean success = true;
            for(UserSession session:sessions){
                session.setActive(false);
                // The update is evaluated before && so it still runs for every session after an
                // earlier failure. Example: with three sessions where the second update returns 0,
                // success ends false, yet the third is still written.
                success = update(UserSession.class,session,where("token").eq(session.getToken())) == 1 && success;
            }
            if(success){
                LOGGER.info("All the user sessions for user {} have been deactivated",userId);
                return true;
            }
        }else{
            // Having no active sessions, as a null or empty list, counts as success.
            LOGGER.debug("No user sessions found for user {}",userId);
            return true;
        }
        return false;
    }

    public List<UserSession> getAllUsersSessions() throws PersistenceException {
        return query(UserSession.class,null);
    }

    public boolean deleteUserSession(String sessionId) throws PersistenceException {
        LOGGER.info("Deleting user session");
        int count=delete(UserSession.class,where("token").eq(sessionId));
        return count == 1;
    }

    public boolean create(User user) throws PersistenceException {
        LOGGER.info("Creating user:{}",user);
        return insert(user);
    }

    public boolean update(User user) throws PersistenceException {
        LOGGER.info("Updating user:{}",user);
        // Matches on user.getId(), so a count of 0 (no such user_id) or above 1 returns false.
        int count=update(User.class,user,where("user_id").eq(user.getId()));
        return count == 1;
    }

    public List<User> searchUsers(String criteria) throws PersistenceException {
        return query(User.class,null);
    }

    public User fetchUser(String userId) throws PersistenceException {
        return queryForOne(User.class,where("user_id").eq(userId));
    }

    public boolean deactivateUser(String userId) throws PersistenceException {
        User user=fetchUser(userId);
        // Delegates to update(User), which keys on user.getId() rather than on the userId
        // argument.
        user.setActive(false);
        return update(user);
    }

    public boolean update(UserSession userSession, String token) throws PersistenceException {
        LOGGER.info("Updating user-session:{}",userSession);
        // The row is selected by the token argument, not by the token held in userSession, so the
        // two may differ.
        int count=update(UserSession.class,userSession,where("token").eq(token));
        return count == 1;
    }

    public User fetchUserByEmail(String emailId) throws PersistenceException{
            return queryForOne(User.class,where("email").eq_QMark(),emailId);
    }
}
