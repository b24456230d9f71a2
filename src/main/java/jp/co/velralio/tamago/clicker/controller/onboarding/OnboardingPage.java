package jp.co.velralio.tamago.clicker.controller.onboarding;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Content of one onboarding page, handed to OnboardingFragment.newInstance in field order. All
 * values except the broadcast action are string resource names.
 */
public class OnboardingPage implements Parcelable {
    /** Description text. */
    public String title;
    /** Button label; without it the page has no button. */
    public String description;
    /** Local broadcast action sent when the button is pressed. */
    public String image;
    /** Privacy policy link text; with it, accept waits for the policy to be read. */
    public String background;

    public OnboardingPage(String title) {
        this(title, null, null, null);
    }

    public OnboardingPage(String title, String description, String image) {
        this(title, description, image, null);
    }

    public OnboardingPage(String title, String description, String image, String background) {
        this.title = title;
        this.description = description;
        this.image = image;
        this.background = background;
    }

    private OnboardingPage(Parcel in) {
        // Order must match writeToParcel.
        title = in.readString();
        description = in.readString();
        image = in.readString();
        background = in.readString();
    }

    public static final Parcelable.Creator<OnboardingPage> CREATOR = new Parcelable.Creator<OnboardingPage>() {
        @Override
        public OnboardingPage createFromParcel(Parcel in) {
            return new OnboardingPage(in);
        }

        @Override
        public OnboardingPage[] newArray(int size) {
            return new OnboardingPage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(image);
        out.writeString(background);
    }
}
