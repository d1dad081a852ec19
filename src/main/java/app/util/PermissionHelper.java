/*
 * Declares only the callback that BaseActivity.requestAppPermissions drives: it asks the
 * tip-dialog questions first, then reports the outcome as granted, denied or dialog cancelled.
 */
package app.util;

/**
 * 运行时权限申请的回调（申请本身见 PermissionUtils）
 */
public final class PermissionHelper {

    private PermissionHelper() {}

    public interface PermissionCallback {

        /** 被拒过一次后再申请时，是否先弹说明框 */
        boolean shouldShowTipDialog();

        /**
         * Also called at once, with no system prompt, when every requested permission is already
         * held.
         */
        void onPermissionGranted(int requestCode);

        void onPermissionDenied(int requestCode);

        /** 说明框被取消 */
        void onDialogCancel();

        /** 说明框的文字，null 时用默认文字 */
        String getTipMessage();
    }
}
