/*
 * Handles user accounts and sessions for the REST layer: sign-in, JWT session creation and
 * refresh, profile and password changes, SAML login, and password reset by e-mail. All stored data
 * goes through the inherited persistenceService.userOps(). The app settings decide the role
 * stamped on each new session. A sign-in runs autneticateUser and then login, which issues a token
 * and stores a UserSession; logout and refreshToken act on the session that ApiRequestContext
 * holds for the current request. Native users keep a SHA-512 hex digest of their password, while
 * realm and SAML users get a stored record on their first successful sign-in.
 */
package com.cyderel.web.rest.service;

import com.auth0.jwt.exceptions.JWTDecodeException;
import com.cyderel.bootstrap.HttpServer;
import com.cyderel.common.ApplicationException;
import com.cyderel.common.config.ConfigKeys;
import com.cyderel.common.config.Configuration;
import com.cyderel.common.lang.Credential;
import com.cyderel.common.util.CollectionUtil;
import com.cyderel.common.util.StringUtil;
import com.cyderel.datasource.connection.KeystoreProvider;
import com.cyderel.entity.AppSettings;
import com.cyderel.entity.user.User;
import com.cyderel.entity.user.UserGroup;
import com.cyderel.entity.user.UserRole;
import com.cyderel.entity.user.UserSession;
import com.cyderel.ext.email.EmailBuilder;
import com.cyderel.ext.email.EmailEngine;
import com.cyderel.ext.email.EmailException;
import com.cyderel.ext.email.EmailTemplate;
import com.cyderel.ext.email.SmtpEmailService;
import com.cyderel.ext.realm.RealmFactory;
import com.cyderel.ext.realm.UserRealm;
import com.cyderel.ext.realm.saml.Metadata;
import com.cyderel.ext.realm.saml.SAMLRequest;
import com.cyderel.ext.realm.saml.SAMLRequestHandler;
import com.cyderel.ext.realm.saml.SAMLResponse;
import com.cyderel.ext.realm.saml.SAMLResponseHandler;
import com.cyderel.ext.realm.saml.Saml2Settings;
import com.cyderel.persistence.ops.PersistenceException;
import com.cyderel.web.ApiRequestContext;
import com.cyderel.web.JWTUtil;
import com.cyderel.web.ResponseCode;
import com.cyderel.web.rest.DefaultApiException;
import com.cyderel.web.rest.InvalidRequestException;
import com.cyderel.web.rest.OperationNotAllowedException;
import com.cyderel.web.rest.Resource;
import com.cyderel.web.rest.ResourceNotFoundException;
import com.cyderel.web.rest.UserAuthFailureException;
import com.cyderel.web.rest.request.CreateUserRequest;
import com.cyderel.web.rest.request.ResetPasswordRequest;
import com.cyderel.web.rest.request.UpdateSecretRequest;
import com.cyderel.web.rest.request.UpdateUserCredentialsRequest;
import com.cyderel.web.rest.request.UpdateUserRequest;
import com.cyderel.web.rest.response.DefaultPayload;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserService extends AbstractService{


    private static final Logger LOGGER = LoggerFactory.getLogger(UserService.class);

    private static final String RESET_PASSWORD_URL = "%sreset-password?token=%s";
    private static final String RESET_PASSWORD_SUBJECT = "Reset Password";

    /**
     * Supplies the SAML, SMTP and HTTP server settings read by the methods below.
     */
    private final Configuration configuration = Configuration.instance();

    public List<User> listUsers() throws DefaultApiException{
        try{
            return persistenceService.userOps().fetchAllUsers();
        }catch (PersistenceException e){
            LOGGER.error("Cyderel data exception caught while fetching list of users:{}" ,e.getMessage());
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED,e));
        }
    }

    /**
     * A known user must be active and then passes either the native hash check or its own realm's
     * authenticate call. An unknown user name is tried against every configured realm. Any failure
     * surfaces as UserAuthFailureException.
     */
    public User autneticateUser(String userName, String pwd) throws DefaultApiException {
        try {
            User user = persistenceService.userOps().getUserByName(userName);
            if(user != null) {
                if(!user.isActive()) {
                    LOGGER.debug("User is not active: {}", user);
                    throw new UserAuthFailureException("User account is inactive; please contact administrator.");
                }
                boolean  success = false;
                // Native passwords are checked by hashing the given password and comparing it with
                // the stored digest, so the plain password is never stored.
                if(UserRealm.Type.NATIVE == user.getRealm()) {
                    success = StringUtil.safeEquals(user.getSecret(), StringUtil.sha512Hex(pwd));
                }
                else {
                    UserRealm realm = RealmFactory.getInstance().getRealm(user.getRealm());
                    success = realm.authenticate(new Credential(userName, pwd));
                }
                if (success) {
                    return user;
                }
                LOGGER.info("Invalid credentials for user:{}", user);
                throw new UserAuthFailureException("Invalid credentials");
            }

            //this is the first time logging in
            for(UserRealm realm : RealmFactory.getInstance().getRealms()) {
                try {
                    if (realm.authenticate(new Credential(userName, pwd))) {
                        //realm authenticated, should create user object
                        user = User.builder().name(userName).userId(userName).active(true).realm(realm.type).build();
                        persistenceService.userOps().create(user);
                        return user;
                    }
                }catch (Exception e) {
                    LOGGER.error("Failed to authenticate user with realm: {}. Skiping", realm.type, e);
                    //ignore this exception, continue to authenticate with next realm
                }
            }
            //reaching here means authentication failed in all realms
            LOGGER.info("User could not be authenticated in any realms");
            throw new UserAuthFailureException("Invalid username/password combination");
        }catch (UserAuthFailureException e) {
            throw e;
        }catch (Exception e){
            LOGGER.error("Exception caught while verifying the user", e);
            throw new DefaultApiException(DefaultPayload.instance(e, ResponseCode.INVALID_CREDENTIALS));
        }
    }

    /**
     * The token and the role are computed before the try, so a DefaultApiException from
     * getUserRole propagates directly. If the insert reports false, ApplicationException is thrown
     * instead of returning an unsaved session.
     */
    public UserSession login(User user, String device) throws DefaultApiException {
        final UserSession session =
                UserSession.builder().token(JWTUtil.generateJWTforUser(user)).userId(user.getId()).device(device).active(true).authorizedAs(getUserRole(user.getId())).build();
        try {
            boolean saved = persistenceService.userOps().insert(session);
            if(!saved) {
                LOGGER.warn("failed to save user session");
                throw new ApplicationException("Failed to create user session");
            }
            LOGGER.info("Created session: {}", session);
            return session;
        }catch(PersistenceException e){
            LOGGER.error("Exception caught while reating user session");
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED,e));

        }
    }

    /**
     * Reads the app settings on each call. If the settings say the user is an admin, the role is
     * ADMIN; otherwise it is DEVELOPER. Missing settings raise ApplicationException rather than
     * falling back to a default role.
     */
    public UserRole getUserRole(final String userId) throws DefaultApiException{
        try {
            final AppSettings settings = persistenceService.settingsOps().getAppSettings();
            if(settings == null) {
                LOGGER.warn("**Bug Alert** operational settings not found");
                throw new ApplicationException("Operational settings are missing in the cluster");
            }
            return settings.isAdmin(userId) ? UserRole.ADMIN : UserRole.DEVELOPER;
        }catch (PersistenceException e) {
            LOGGER.error("Exception caught while fetching operational settings");
            throw new DefaultApiException(DefaultPayload.instance(e, ResponseCode.OPERATION_FAILED));
        }
    }

    public void deactivateUser(String userId) throws DefaultApiException {
        LOGGER.debug("processing deactivate user for userId {}", userId);
        try {
            // fetchUser throws ResourceNotFoundException for an unknown id, which the catch below
            // re-wraps as OPERATION_FAILED.
            User user = fetchUser(userId);
            user.setActive(false);
            boolean status = persistenceService.userOps().update(user);
            // Existing sessions are closed only after the inactive flag is saved. A false update
            // leaves the user's sessions untouched and returns silently.
            if(status) {
                LOGGER.warn("User {} has been deactivated", userId);
                persistenceService.userOps().deactivateAllUserSessions(userId);
            }
        }catch (Exception e) {
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED,e));
        }
    }

    public boolean logout() throws DefaultApiException{
        try {
            LOGGER.debug("Processing logout request for userId {}", getUserId());
            // Ends only the session whose token belongs to the current request, leaving the user's
            // other sessions active. The boolean from the store is returned as is.
            return persistenceService.userOps().deactivateUserSession(ApiRequestContext.context().getUserSession().getToken());
        }catch (PersistenceException e) {
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    public List<User> searchUsers(String name) throws DefaultApiException{
        try {
            return persistenceService.userOps().searchUsers(name);
        }catch (PersistenceException e) {
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED,e));
        }
    }

    public List<UserGroup> searchUserGroups(String groupName) throws DefaultApiException{
        try {
            return persistenceService.userGroupOps().fetchUserGroups(groupName);
        }catch (PersistenceException e) {
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED,e));
        }
    }

    /**
     * Every user created here is native and active. Only the SHA-512 hex digest of the supplied
     * secret is stored.
     */
    public User create(CreateUserRequest userRequest) throws DefaultApiException{
        try{
            LOGGER.debug("Processing user create request for user {}", userRequest.getUsername());
            final User user =
                    User.builder().userId(userRequest.getUsername())
                            .name(userRequest.getName())
                            .email(userRequest.getEmail())
                            .realm(UserRealm.Type.NATIVE)
                            .active(true)
                            .secret(StringUtil.sha512Hex(userRequest.getSecret()))
                            .build();
            if(!persistenceService.userOps().create(user)) {
                throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, "Failed to create user"));
            }
            return user;
        }catch (Exception e) {
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    /**
     * Shared lookup for deactivateUser, update and updateCredentials. A missing user raises
     * ResourceNotFoundException instead of returning null.
     */
    public User fetchUser(String userId) throws DefaultApiException{
        try{
            User user = persistenceService.userOps().fetchUser(userId);
            if(user == null) {
                LOGGER.warn("User with id {} not found", userId);
                throw new ResourceNotFoundException(Resource.USER);
            }
            return user;
        }catch(PersistenceException e){
            LOGGER.error("Exception caught while fetching user");
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED,e));
        }
    }

    public boolean update(UpdateUserRequest request) throws DefaultApiException{
        try {
            LOGGER.debug("Processing user update request for user {}", request);
            User user = fetchUser(request.getUserId());

            // Both fields are overwritten with whatever the request carries, so a request must
            // hold the full name and e-mail, not only the changed one.
            user.setName(request.getName());
            user.setEmail(request.getEmail());
            return persistenceService.userOps().update(user);
        }catch (Exception e) {
            LOGGER.error("Failed to update user {}:{}", request, e.getMessage());
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    public boolean updateCredentials(UpdateUserCredentialsRequest request) throws DefaultApiException{
        LOGGER.info("Processing request for password change:{}", request);
        try {
            User user = fetchUser(request.getUserId());
            //only native users can update their information
            if(UserRealm.Type.NATIVE != user.getRealm()){
                LOGGER.info("User {} is not native user; credential update denied", request.getUserId());
                throw new OperationNotAllowedException("User is not native; credential updated not allowed");
            }

            //match secret
            if(!StringUtil.sha512Hex(request.getOldSecret().content()).equals(user.getSecret())){
                LOGGER.warn("Current password does not match");
                throw new InvalidRequestException(new DefaultPayload("Current password does not match"));
            }
            user.setSecret(StringUtil.sha512Hex(request.getNewSecret().content()));
            return persistenceService.userOps().update(user);
        }catch (PersistenceException e) {
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    public String createSAMLRequestURL() throws DefaultApiException {
        LOGGER.trace("Initiating SAML Authentication");
        try {
            SAMLRequestHandler requestHandler = new SAMLRequestHandler();
            String IDPUrl = configuration.getString("security.auth.realms.saml.idp-url");
            String issuerBaseURL = configuration.getString("security.auth.realms.saml.issue-base-url");
            // With either SAML setting missing or empty, SAML is treated as not configured and
            // null is returned instead of a URL.
            if (IDPUrl == null || IDPUrl.isEmpty() || issuerBaseURL == null || issuerBaseURL.isEmpty())
                return null;
            requestHandler.setIdpURL(IDPUrl);
            requestHandler.setIssuer(issuerBaseURL + "/api/user/metadata");
            requestHandler.setAssertionConsumerServiceUrl(issuerBaseURL + "/api/user/login/saml/response");
            requestHandler.setRelayState(issuerBaseURL);
            SAMLRequest authRequest = requestHandler.buildAuthNRequest();
            // The encoded request from the handler is appended as it is. RelayState is added only
            // when the handler returns one.
            final String redirectURL = authRequest.getIdpURL() + "?SAMLRequest=" + authRequest.getRequest() + (authRequest.getRelayState() != null ? "&RelayState=" + authRequest.getRelayState() : "");
            LOGGER.debug("SAML Login Request: " + authRequest);
            return redirectURL;
        }catch (Exception e) {
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    /**
     * Checks the IdP's response against the keystore certificate and takes the user identity from
     * it. On the first SAML login it creates an active SAML user with that identity as both id and
     * name. It then opens a session for the request's User-Agent and returns the soft-redirect URL
     * with "/index.html?token=" and the new token appended.
     */
    public String samlResponseHandler(String response) throws DefaultApiException {
        try {
            SAMLResponseHandler responseHandler = new SAMLResponseHandler();
            responseHandler.setCertificate(getSamlCertificate());
            SAMLResponse res = responseHandler.buildSAMLResponse(response);
            String userId = res.getUserIdentity();

            LOGGER.debug("SAML Response received for user {} ", userId);
            User user = persistenceService.userOps().fetchUser(userId);
            if (user == null) {
                user = User.builder().userId(userId).name(userId).realm(UserRealm.Type.SAML).active(true).build();
                persistenceService.userOps().create(user);
                LOGGER.debug("SAML user login for first time, new user entity created : {} ", user);
            }
            // login stores the session, so the returned token is already valid when the browser is
            // redirected.
            UserSession session = login(user,ApiRequestContext.context().getHeaderValue("User-Agent") );
            return configuration.getString("security.auth.realms.saml.soft-redirect-url") + "/index.html" + "?token=" + session.getToken();
        }catch (Exception e) {
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    /**
     * Loads the JKS keystore at the provider's path with its password and picks the certificate
     * under the configured alias. KeyStore.getCertificate returns null for an unknown alias, and
     * the cast then yields null as well.
     */
    private X509Certificate getSamlCertificate() throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
        char[] pass = KeystoreProvider.getKeystorePassword().toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(new FileInputStream(KeystoreProvider.getKeystorePath()), pass);
        return  (X509Certificate) keyStore.getCertificate(configuration.getString("security.auth.realms.saml.certificate-alias"));
    }

    /**
     * Describes this server to the IdP as a SAML service provider. It asks for e-mail-style name
     * IDs and expects responses by HTTP-POST at the consumer URL that createSAMLRequestURL sends.
     */
    public String createSAMLMetadata() {
        Saml2Settings saml2Settings = new Saml2Settings();
        saml2Settings.setSpEntityId(configuration.getString("security.auth.realms.saml.issue-base-url") + "/api/user/metadata");
        saml2Settings.setSpNameIDFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
        saml2Settings.setSpAssertionConsumerServiceBinding("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        saml2Settings.setSpAssertionConsumerServiceUrl(configuration.getString("security.auth.realms.saml.issue-base-url") + "/api/user/login/saml/response");
        Metadata metadata = new Metadata(saml2Settings);
        return metadata.getMetadataString();
    }

    /**
     * Changes the current request's session in place: a new JWT for the given user, the current
     * User-Agent and a new expiry. The stored row is found by its previous token, so prevSessionId
     * must be read before setToken.
     */
    public UserSession refreshToken(User user) throws DefaultApiException {
        try {
            UserSession session = ApiRequestContext.context().getUserSession();
            String prevSessionId = session.getToken();
            session.setToken(JWTUtil.generateJWTforUser(user));
            session.setDevice(ApiRequestContext.context().getHeaderValue("User-Agent"));
            // The expiry is an absolute time in milliseconds. If EXPIRATION_TIME_MS is T, a
            // refresh at time t stores t + T.
            session.setTimeToLive(System.currentTimeMillis() + JWTUtil.EXPIRATION_TIME_MS);
            if (!persistenceService.userOps().update(session, prevSessionId))
                throw new PersistenceException("Failed to update session token");
            return session;
        }catch (PersistenceException e) {
            throw new DefaultApiException(new DefaultPayload(ResponseCode.OPERATION_FAILED, e));
        }
    }

    /**
     * Looks the user up by e-mail and e-mails a reset link only to native users. An unknown e-mail
     * makes requireNonNull throw NullPointerException, which is not in the catch list and so
     * leaves unwrapped.
     */
    public Boolean requestToken(ResetPasswordRequest request) throws DefaultApiException {
        try {
            User user = persistenceService.userOps().fetchUserByEmail(request.getEmail());
            Objects.requireNonNull(user, "User not found with emailId : " + request.getEmail());
            if (!user.getRealm().equals(UserRealm.Type.NATIVE))
                throw new OperationNotAllowedException("Only Native user allowed to reset password, please reset password using your company provided portal");
            return sendResetPasswordEmail(user,request.getBaseURL());
        }catch (PersistenceException | EmailException | MalformedURLException e) {
            // The wrapped error keeps only the exception message, with no response code.
            throw new DefaultApiException(new DefaultPayload(e.getMessage()));
        }
    }

    /**
     * The reset token's JWT gives the user id, and the new secret is stored as its SHA-512 digest.
     * This is the second half of the flow that requestToken starts.
     */
    public Boolean updateSecret(UpdateSecretRequest request) throws DefaultApiException {
        try {
            // A token that cannot be decoded raises JWTDecodeException, which the catch turns into
            // a DefaultApiException carrying its message.
            String userId = JWTUtil.getUserDetails(request.getToken());
            User user = persistenceService.userOps().fetchUser(userId);
            Objects.requireNonNull(user, "User not found with userId" + userId);
            if (!user.getRealm().equals(UserRealm.Type.NATIVE))
                throw new OperationNotAllowedException("Only Native user allowed to reset password, please reset password using your company provided portal");
            user.setSecret(StringUtil.sha512Hex(request.getSecret()));
            return persistenceService.userOps().update(user);
        }catch (JWTDecodeException | PersistenceException jwtEx) {
            throw new DefaultApiException(new DefaultPayload(jwtEx.getMessage()));
        }
    }

    /**
     * Issues a fresh JWT for the user and checks and normalizes the base URL before anything is
     * sent. An unacceptable URL throws MalformedURLException and no mail goes out.
     */
    private Boolean sendResetPasswordEmail(User user, String baseURL) throws MalformedURLException, EmailException {
        String token = JWTUtil.generateJWTforUser(user);
        baseURL = validateBaseURL(baseURL);
        // Points the shared engine at the SMTP service on every call, so send below always goes
        // over SMTP.
        EmailEngine.getInstance().setEmailService(SmtpEmailService.getInstance());
        return EmailEngine.getInstance().send(
                new EmailBuilder()
                        .from(configuration.getString("smtp.auth.username"))
                        .subject(RESET_PASSWORD_SUBJECT)
                        .template(EmailTemplate.PASSWORD_RESET,
                                (ArrayList) CollectionUtil.list(user.getName(), String.format(RESET_PASSWORD_URL,baseURL, token)))
                        .recipients(CollectionUtil.map(user.getEmail(), user.getName()))
                        .build());
    }

    /**
     * Accepts only http or https URLs whose host and port match this server's public address. It
     * returns the URL with a trailing slash added, and an unparseable string fails inside the URL
     * constructor with MalformedURLException.
     */
    public String validateBaseURL(String urlString) throws MalformedURLException {
        URL url = new URL(urlString);
        String protocol = url.getProtocol();
        if (!protocol.equals("http") && !protocol.equals("https")) {
            throw new MalformedURLException("URL must start with 'http://' or 'https://'");
        }
        // the link, with its token, goes only to the host and port users reach this server at
        URL serverURL = new URL(configuration.getString("http-server.base-url",
                "http://localhost:" + configuration.getInt(ConfigKeys.HTTP_SERVER_HTTP_PORT, HttpServer.DEFAULT_HTTP_PORT)));
        if (!url.getAuthority().equalsIgnoreCase(serverURL.getAuthority())) {
            throw new MalformedURLException("URL must point at " + serverURL.getAuthority());
        }
        if (!urlString.endsWith("/")) {
            urlString = urlString + "/";
        }

        return urlString;
    }

}
