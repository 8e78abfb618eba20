package auth;

import com.bradedex.xz_cidao.module.social.config.Platform;

/**
 * Answer of a social login. status is the stage that answers: 1 = the platform's authorization,
 * 2 = the user info fetched after it.
 */
public interface AuthCallback {

    void onStart(Platform platform);

    void onSuccess(Platform platform, int status, AuthUserInfo info);

    void onCancel(Platform platform, int status);

    void onError(Platform platform, int status, Throwable t);
}
