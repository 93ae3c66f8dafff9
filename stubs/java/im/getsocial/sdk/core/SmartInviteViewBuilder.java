// Stand-in for the GetSocial SDK's smart invite view builder. No referral service here, so the
// referral data goes nowhere.
package im.getsocial.sdk.core;

import java.util.Map;

public class SmartInviteViewBuilder {
    private final GetSocial getSocial;
    private String subject;
    private String text;
    private String imageUrl;

    SmartInviteViewBuilder(GetSocial getSocial) {
        this.getSocial = getSocial;
    }

    public SmartInviteViewBuilder setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public SmartInviteViewBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public SmartInviteViewBuilder setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public SmartInviteViewBuilder setReferralData(Map<String, String> referralData) {
        return this;
    }

    public void show() {
        getSocial.showInviteWindow(subject, text, imageUrl);
    }
}
