package com.cyderel.web;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.cyderel.common.util.UUIDGenerator;
import com.cyderel.entity.user.User;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;

public class JWTUtil {

    private static final String SECRET = "JWT_SECRET_PLACEHOLDER";

    private static final Algorithm ALGORITHM = Algorithm.HMAC256(SECRET);

    public static final long EXPIRATION_TIME_MS = Duration.ofMinutes(60).toMillis();

    /**Function which generates the Json Web Token bearer used in authorization header.
     * It is valid till EXPIRATION_TIME_MS from the IssuedAt datetime.
     *
     * @param user to generate bearer token for.
     * @return Token String.
     */
    public static String generateJWTforUser(User user) {

        Date expirationDate = new Date(System.currentTimeMillis() + EXPIRATION_TIME_MS);
        return JWT.create()
                .withClaim("userId", user.getId()) //To include value in JWT during Encoding
                .withClaim("datetime-claim", Instant.now())
                .withClaim("unique-id", UUIDGenerator.uuid())
                .withIssuer("CYDEREL")  // To set identifier for the issuer as an entity
                .withIssuedAt(new Date())
                .withExpiresAt(expirationDate)
                .sign(ALGORITHM); //To generate and return signed JWT token
    }

    public static String getUserDetails(String token) throws TokenExpiredException, JWTVerificationException {
        JWTVerifier verifier = JWT.require(ALGORITHM).withClaimPresence("userId").build(); //Reusable verifier instance
        DecodedJWT jwt = verifier.verify(token);
        Date expirationDate = jwt.getExpiresAt();
        if(expirationDate.before(new Date())) {
            throw new JWTVerificationException("Token Expired");
        }
        return jwt.getClaim("userId").asString(); //Retrieve Claims to get user id details
    }
}
