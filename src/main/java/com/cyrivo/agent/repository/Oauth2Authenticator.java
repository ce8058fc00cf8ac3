/*
 * Handles OkHttp's authentication challenges by retrying the refused request with a bearer token
 * in the X-Yago-Authorization header. If another token is already stored, it uses that one.
 * Otherwise it gets a new token with the OAuth2 client-credentials grant. The token lives in the
 * security configuration held by GlobalProperties, which RepositoryImpl also reads for its
 * notification headers.
 */
package com.cyrivo.agent.repository;

import com.cyrivo.agent.repository.model.SecurityConfiguration;
import com.cyrivo.agent.utils.GlobalProperties;
import com.yago.google.gson.JsonObject;
import com.yago.google.gson.JsonParser;
import com.yago.okhttp3.Authenticator;
import com.yago.okhttp3.Credentials;
import com.yago.okhttp3.MediaType;
import com.yago.okhttp3.OkHttpClient;
import com.yago.okhttp3.Request;
import com.yago.okhttp3.RequestBody;
import com.yago.okhttp3.Response;
import com.yago.okhttp3.Route;

import java.io.IOException;
import java.util.logging.Logger;

public class Oauth2Authenticator implements Authenticator {

    private static final Logger LOG = Logger.getLogger(Oauth2Authenticator.class.getName());
    /**
     * A separate plain client is used so the token request is never handled by this authenticator
     * again.
     */
    private static final OkHttpClient client = new OkHttpClient();


    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        String authorization = response.request().header("X-Yago-Authorization");
        // A stored token that differs from the one the refused request sent was set elsewhere
        // after that request left, so it is worth one retry as it is.
        if (GlobalProperties.getInstance() != null && GlobalProperties.getInstance().getSecurityConfiguration() != null
                && GlobalProperties.getInstance().getSecurityConfiguration().getAccesToken() != null
                // the stored token, unless it is the one just refused
                && !("Bearer " + GlobalProperties.getInstance().getSecurityConfiguration().getAccesToken()).equals(authorization)
        ) {
            //re-authenticate
            return response.request().newBuilder()
                    .header("X-Yago-Authorization", "Bearer " + GlobalProperties.getInstance().getSecurityConfiguration().getAccesToken())
                    .build();
        } else if (authorization != null && (GlobalProperties.getInstance().getSecurityConfiguration().getAccesToken() == null
                // a new token was refused too
                || response.priorResponse() != null && response.priorResponse().request().header("X-Yago-Authorization") != null)) {
            // Returning null tells OkHttp to give up and hand the 401 to the caller. This happens
            // when the request already had a token and either none is stored, or the request
            // before it also carried one.
            return null;
        } else {
            SecurityConfiguration securityConfiguration = GlobalProperties.getInstance().getSecurityConfiguration();
            // HTTP Basic credentials built from the client id and secret authenticate the token
            // request, which posts grant_type=client_credentials as a form body.
            String credentials = Credentials.basic(securityConfiguration.getClientId(), securityConfiguration.getClientSecret());

            Request request = new Request.Builder()
                    .url(securityConfiguration.getServerOauth())
                    .header("Authorization", credentials)
                    .post(RequestBody.create(MediaType.get("application/x-www-form-urlencoded"), "grant_type=client_credentials"))
                    .build();
            Response responseAccessToken = client.newCall(request).execute();

            // A 401 or 403 from the token server is logged with its body and ends in an exception,
            // not in a retry.
            if (responseAccessToken.code() == 403 || responseAccessToken.code() == 401) {
                LOG.severe("error for request: " + response.request().toString());
                LOG.severe("error message : " + responseAccessToken.body().string());
                throw new RuntimeException("The user is not authorized to acces ressource");
            } else {
                // Any other status, for example a 500, still reaches the JSON parse. It must give
                // an object with access_token, or an exception is thrown.
                String jsonResponse = responseAccessToken.body().string();
                JsonParser parser = new JsonParser();
                JsonObject obj = parser.parse(jsonResponse).getAsJsonObject();

                if (obj != null && obj.get("access_token") != null) {
                    String accessToken = obj.get("access_token").getAsString();
                    // The new token is stored globally, so later requests and the first branch
                    // here reuse it and do not fetch again.
                    GlobalProperties.getInstance().getSecurityConfiguration().setAccesToken(accessToken);
                    // Step : add access token within header
                    return response.request().newBuilder()
                            .header("X-Yago-Authorization", "Bearer " + accessToken)
                            .build();
                } else {
                    throw new RuntimeException("The user is not authorized to acces ressource");
                }
            }
        }
    }

}
