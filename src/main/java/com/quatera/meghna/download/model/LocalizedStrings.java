/*
 * Caches user-facing strings read from Android resources in one shared instance so other code can
 * read them without a Context. load must run before the getters are used; until then every getter
 * returns null. Several resources are stored as hex text and converted by decodeHex while loading,
 * the others are kept exactly as read. Calling load again overwrites every field with freshly read
 * values, which lets the strings follow a new configuration.
 */
package com.quatera.meghna.download.model;

import android.content.Context;

import x.video.downloader.R;

public class LocalizedStrings {
    /**
     * Created when the class loads, so getInstance never returns null, even before load has run.
     */
    private static LocalizedStrings instance = new LocalizedStrings();
    private String appName;
    private String saveDirectory;
    private String openLabel;
    private String shareLabel;
    private String deleteLabel;
    private String cancelLabel;
    private String okLabel;
    private String resumeLabel;
    private String pauseLabel;
    private String completedLabel;
    private String pendingLabel;
    private String durationLabel;
    private String dateLabel;
    private String noneLabel;
    private String titleLabel;
    private String videoLabel;
    private String audioLabel;
    private String subtitleLabel;
    private String autoText;
    private String typeText;
    private String urlText;
    private String qualitiesText;
    private String settingT;
    private String settingH;
    private String settingI;

    public static LocalizedStrings getInstance() {
        return LocalizedStrings.instance;
    }

    /**
     * Synchronized on the instance; the getters take no lock. A missing resource id makes
     * getString throw Resources.NotFoundException, leaving the fields assigned before it updated
     * and the rest unchanged.
     */
    public synchronized void load(Context ctx) {
        appName = ctx.getString(R.string.c1);
        saveDirectory = ctx.getString(R.string.c2);
        openLabel = ctx.getString(R.string.c3);
        shareLabel = ctx.getString(R.string.c4);
        deleteLabel = ctx.getString(R.string.c5);
        cancelLabel = ctx.getString(R.string.c6);
        okLabel = ctx.getString(R.string.c7);
        resumeLabel = ctx.getString(R.string.c8);
        pauseLabel = ctx.getString(R.string.c9);
        completedLabel = ctx.getString(R.string.c10);
        pendingLabel = ctx.getString(R.string.c11);
        // The hex-encoded resources must hold an even number of digits, each pair no higher than
        // 7f, or decodeHex throws and load stops partway.
        durationLabel = decodeHex(ctx.getString(R.string.c12));
        dateLabel = ctx.getString(R.string.c16);
        noneLabel = decodeHex(ctx.getString(R.string.c17));
        titleLabel = ctx.getString(R.string.c13);
        videoLabel = decodeHex(ctx.getString(R.string.c141));
        audioLabel = decodeHex(ctx.getString(R.string.c151));
        subtitleLabel = decodeHex(ctx.getString(R.string.c152));
        autoText = ctx.getString(R.string.auto);
        urlText = ctx.getString(R.string.url);
        typeText = ctx.getString(R.string.type);
        qualitiesText = ctx.getString(R.string.qualities);
        settingT = ctx.getString(R.string.setting_t);
        settingH = ctx.getString(R.string.setting_h);
        settingI = ctx.getString(R.string.setting_i);
    }

    public String getVideoLabel() {
        return this.videoLabel;
    }

    public String getAudioLabel() {
        return audioLabel;
    }

    public String getSubtitleLabel() {
        return subtitleLabel;
    }

    public String getQualitiesText() {
        return this.qualitiesText;
    }

    public String getTitleLabel() {
        return this.titleLabel;
    }

    public String getAppName() {
        return this.appName;
    }

    public String getBlockedLabel() {
        return this.completedLabel;
    }

    public String getPendingLabel() {
        return this.pendingLabel;
    }

    public String getDurationLabel() {
        return this.durationLabel;
    }

    public String getDateLabel() {
        return this.dateLabel;
    }

    public String getNoneLabel() {
        return this.noneLabel;
    }

    public String getSaveDirectory() {
        return this.saveDirectory;
    }

    public String getOpenLabel() {
        return this.openLabel;
    }

    public String getShareLabel() {
        return this.shareLabel;
    }

    public String getDeleteLabel() {
        return this.deleteLabel;
    }

    public String getCancelLabel() {
        return this.cancelLabel;
    }

    public String getOkLabel() {
        return this.okLabel;
    }

    public String getResumeLabel() {
        return this.resumeLabel;
    }

    public String getPauseLabel() {
        return this.pauseLabel;
    }

    public String getTypeText() {
        return this.typeText;
    }

    public String getUrlText() {
        return this.urlText;
    }

    // Turns a string of two-digit hex byte values into text.
    public static String decodeHex(String value) {
        // Length is halved with integer division; an odd length leaves one digit over, and the
        // last loop pass then calls substring past the end and throws
        // StringIndexOutOfBoundsException. A null value throws at value.length().
        byte[] name = new byte[value.length() / 2];
        int index = 0;

        // Reads two characters per pass; example: "4142" fills a two-byte array with 0x41 and
        // 0x42.
        for (int idx = 0; idx < value.length(); idx += 2) {
            // Byte.parseByte accepts only -128 to 127, so pairs from 80 to ff throw
            // NumberFormatException; only single-byte values up to 7f decode.
            name[index] = Byte.parseByte(value.substring(idx, idx + 2), 16);
            index++;
        }

        // The bytes become text through the platform default charset.
        return new String(name);
    }

    public String getAutoText() {
        return this.autoText;
    }

    public String getSettingT() {
        return this.settingT;
    }

    public String getSettingH() {
        return this.settingH;
    }

    public String getSettingI() {
        return this.settingI;
    }
}
