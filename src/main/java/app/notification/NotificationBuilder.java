/*
 * Holds the settings of one notification in public fields and lets callers fill them through
 * chained setters, each of which stores its argument and returns the same object. The constructor
 * first puts defaults into some fields, then runs the whole setter chain over the fields' current
 * values. getInstance hands out one shared object, created on its first call, so values set by one
 * caller are still present for the next. Three text setters cap their input at 5120 characters
 * through truncate. newBuilder is separate and returns a platform Notification.Builder bound to a
 * channel id.
 */
package app.notification;

import android.app.Notification;
import android.content.Context;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

public class NotificationBuilder extends NotificationCompat {
    /**
     * Shared object returned by getInstance; null until the first call creates it.
     */
    private static NotificationBuilder instance;
    public boolean mCancel;
    public Bitmap mLargeIcon;
    public int mIcon;
    public String mContentText;
    public String mTitle;
    public int mVisibility;
    public Uri mSoundUri;
    public int mPriority;
    public int mProgress;
    public boolean mProgressIndeterminate;
    public int mProgressMax;
    public String mGroupKey;
    public boolean mGroupSummary;
    public boolean mChronometer;
    public boolean mOnlyAlertOnce;
    public boolean mOngoing;
    public boolean mLocalOnly;
    public int mDefaults;
    public int ledARGB;
    public int ledOnMS;
    public int ledOffMS;
    public int mColor;
    public int mNumber;
    public PendingIntent mdeleteIntent;
    public PendingIntent mIntent;
    public NotificationCompat.Style mStyle;
    public NotificationChannel mChannel;
    public String mChannel_id;
    public String mCategory;
    public Notification.BubbleMetadata mBubbleMetadata;
    public long[] mVibrate;
    public CharSequence mContentInfo;
    public CharSequence mTicker;
    public CharSequence mSettingsText;
    public CharSequence mSubText;

    /**
     * Only the fields assigned here get explicit starting values. The rest keep Java defaults, so
     * references such as mTitle and mChannel start null and ints such as mIcon start at 0.
     */
    public NotificationBuilder() {
        mPriority = 1;
        mDefaults = 0;
        mGroupKey = "";
        mGroupSummary = false;
        mChronometer = false;
        mOnlyAlertOnce = false;
        mOngoing = false;
        mLocalOnly = false;
        mColor = 0;
        mNumber = 0;
        mVisibility = 1;
        // Each call in this chain resolves to a setter declared below, so it stores the field's
        // own current value back into it. The net result is the defaults above. Content info, sub
        // text and settings text also pass through truncate, which leaves their null values as
        // null.
        setChannel(mChannel)
                .setChannelId(mChannel_id)
                .setAutoCancel(mCancel)
                .setContentTitle(mTitle)
                .setContentText(mContentText)
                .setSmallIcon(mIcon)
                .setLargeIcon(mLargeIcon)
                .setSound(mSoundUri)
                .setContentIntent(mIntent)
                .setPriority(mPriority)
                .setDefaults(mDefaults)
                .setStyle(mStyle)
                .setContentInfo(mContentInfo)
                .setSubText(mSubText)
                .setSettingsText(mSettingsText)
                .setGroup(mGroupKey)
                .setGroupSummary(mGroupSummary)
                .setUsesChronometer(mChronometer)
                .setOnlyAlertOnce(mOnlyAlertOnce)
                .setOngoing(mOngoing)
                .setLocalOnly(mLocalOnly)
                .setCategory(mCategory)
                .setVibrate(mVibrate)
                .setVisibility(mVisibility)
                .setTicker(mTicker)
                .setNumber(mNumber)
                .setLights(ledARGB, ledOnMS, ledOffMS)
                .setColor(mColor)
                .setBubbleMetadata(mBubbleMetadata)
                .setDeleteIntent(mdeleteIntent)
                .setProgress(mProgressMax, mProgress, mProgressIndeterminate);
    }

    /**
     * Creates the instance on the first call; every later call returns that same object, with
     * whatever fields earlier callers set.
     */
    public static NotificationBuilder getInstance() {
        if (instance == null) {
            instance = new NotificationBuilder();
        }
        return (instance);
    }

    /**
     * A platform builder posting to the given channel, for a service's foreground notice.
     */
    public static Notification.Builder newBuilder(Context context, String channelId) {
        // Nothing from this class's fields is copied into the returned builder; the caller
        // configures it separately.
        return new Notification.Builder(context, channelId);
    }

    // Cuts the text down to at most 5120 characters.
    protected CharSequence truncate(CharSequence cs) {
        // A null input is returned as is, so a field can still be cleared with null.
        if (cs == null) {
            return (cs);
        }
        // Keeps characters 0 to 5119: a 6000-character input comes back as its first 5120
        // characters, while one of exactly 5120 is returned unchanged.
        return (cs.length() > 5120 ? cs.subSequence(
                0, 5120) : cs);
    }

    /**
     * The setters below share one pattern: store the argument in the matching public field and
     * return this so calls chain. Only setContentInfo, setSettingsText and setSubText alter the
     * value first.
     */
    public NotificationBuilder setAutoCancel(boolean mCancel) {
        this.mCancel = mCancel;
        return (this);
    }

    public NotificationBuilder setBubbleMetadata(
            Notification.BubbleMetadata mBubbleMetadata) {
        this.mBubbleMetadata = mBubbleMetadata;
        return (this);
    }

    public NotificationBuilder setCategory(String mCategory) {
        this.mCategory = mCategory;
        return (this);
    }

    public NotificationBuilder setChannel(NotificationChannel mChannel) {
        this.mChannel = mChannel;
        return (this);
    }

    public NotificationBuilder setChannelId(String mChannel_id) {
        this.mChannel_id = mChannel_id;
        return (this);
    }

    public NotificationBuilder setColor(int mColor) {
        this.mColor = mColor;
        return (this);
    }

    public NotificationBuilder setContentInfo(CharSequence mContentInfo) {
        // The parameter is replaced by its truncated form before being stored, so this setter
        // never leaves more than 5120 characters in the field.
        mContentInfo = truncate(mContentInfo);
        this.mContentInfo = mContentInfo;
        return (this);
    }

    public NotificationBuilder setContentIntent(PendingIntent mIntent) {
        this.mIntent = mIntent;
        return (this);
    }

    /**
     * Unlike the three truncating setters, content text and title are stored at full length.
     */
    public NotificationBuilder setContentText(String mContentText) {
        this.mContentText = mContentText;
        return (this);
    }

    public NotificationBuilder setContentTitle(String mTitle) {
        this.mTitle = mTitle;
        return (this);
    }

    public NotificationBuilder setDefaults(int mDefaults) {
        this.mDefaults = mDefaults;
        return (this);
    }

    public NotificationBuilder setDeleteIntent(PendingIntent mdeleteIntent) {
        this.mdeleteIntent = mdeleteIntent;
        return (this);
    }

    public NotificationBuilder setGroup(String mGroupKey) {
        this.mGroupKey = mGroupKey;
        return (this);
    }

    public NotificationBuilder setGroupSummary(boolean mGroupSummary) {
        this.mGroupSummary = mGroupSummary;
        return (this);
    }

    public NotificationBuilder setLargeIcon(Bitmap mLargeIcon) {
        this.mLargeIcon = mLargeIcon;
        return (this);
    }

    /**
     * The colour and the two durations are kept as three separate fields and are not checked here.
     */
    public NotificationBuilder setLights(int ledARGB, int ledOnMS, int ledOffMS) {
        this.ledARGB = ledARGB;
        this.ledOnMS = ledOnMS;
        this.ledOffMS = ledOffMS;
        return (this);
    }

    public NotificationBuilder setLocalOnly(boolean mLocalOnly) {
        this.mLocalOnly = mLocalOnly;
        return (this);
    }

    public NotificationBuilder setNumber(int mNumber) {
        this.mNumber = mNumber;
        return (this);
    }

    public NotificationBuilder setOngoing(boolean mOngoing) {
        this.mOngoing = mOngoing;
        return (this);
    }

    public NotificationBuilder setOnlyAlertOnce(boolean mOnlyAlertOnce) {
        this.mOnlyAlertOnce = mOnlyAlertOnce;
        return (this);
    }

    public NotificationBuilder setPriority(int mPriority) {
        this.mPriority = mPriority;
        return (this);
    }

    /**
     * Arguments come in the order max, current, indeterminate, matching the constructor's call.
     * For example, setProgress(100, 40, false) stores mProgressMax as 100 and mProgress as 40.
     */
    public NotificationBuilder setProgress(int mProgressMax,
                                           int mProgress,
                                           boolean mProgressIndeterminate) {
        this.mProgressMax = mProgressMax;
        this.mProgress = mProgress;
        this.mProgressIndeterminate = mProgressIndeterminate;
        return (this);
    }

    public NotificationBuilder setSettingsText(CharSequence
                                                       mSettingsText) {
        mSettingsText = truncate(mSettingsText);
        this.mSettingsText = mSettingsText;
        return (this);
    }

    public NotificationBuilder setSmallIcon(int mIcon) {
        this.mIcon = mIcon;
        return (this);
    }

    public NotificationBuilder setSound(Uri mSoundUri) {
        this.mSoundUri = mSoundUri;
        return (this);
    }

    public NotificationBuilder setStyle(NotificationCompat.Style mStyle) {
        this.mStyle = mStyle;
        return (this);
    }

    public NotificationBuilder setSubText(CharSequence mSubText) {
        mSubText = truncate(mSubText);
        this.mSubText = mSubText;
        return (this);
    }

    /**
     * Ticker text is stored untruncated, unlike sub text and content info.
     */
    public NotificationBuilder setTicker(CharSequence mTicker) {
        this.mTicker = mTicker;
        return (this);
    }

    public NotificationBuilder setUsesChronometer(boolean mChronometer) {
        this.mChronometer = mChronometer;
        return (this);
    }

    /**
     * The caller's array reference is stored directly, so later changes to that array show through
     * mVibrate.
     */
    public NotificationBuilder setVibrate(long[] mVibrate) {
        this.mVibrate = mVibrate;
        return (this);
    }

    public NotificationBuilder setVisibility(int mVisibility) {
        this.mVisibility = mVisibility;
        return (this);
    }
}
