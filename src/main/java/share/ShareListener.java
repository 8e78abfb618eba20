/*
 * Callbacks a share reports through, each given the ShareScene: start, result, error and cancel.
 */
package share;

import com.bradedex.xz_cidao.module.social.config.ShareScene;

public interface ShareListener {

    void onStart(ShareScene scene);

    void onResult(ShareScene scene);

    void onError(ShareScene scene, Throwable t);

    void onCancel(ShareScene scene);
}
