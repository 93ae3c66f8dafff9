// Stand-in for the GetSocial SDK's InviteFriendsException: an invite channel failed.
package im.getsocial.sdk.core;

public class InviteFriendsException extends Exception {
    public InviteFriendsException(String message, Throwable cause) {
        super(message, cause);
    }
}
