// Stand-in for the Aliyun VOD player SDK (com.aliyun.vodplayer, not served by a registry): own code,
// written from the project's callers. The VOD service behind it is its stand-in on this machine
// (VodPlayInfo).
package com.aliyun.vodplayer.media;

/** A video id with its play authorisation, which the VOD service resolves (VodPlayInfo). */
public class AliyunPlayAuth {
    private final String vid;
    private final String playAuth;
    private final String quality;
    private final String title;
    private final String format;
    private final int encripted;

    private AliyunPlayAuth(AliyunPlayAuthBuilder b) {
        vid = b.vid;
        playAuth = b.playAuth;
        quality = b.quality;
        title = b.title;
        format = b.format;
        encripted = b.encripted;
    }

    public String getVid() {
        return vid;
    }

    public String getQuality() {
        return quality;
    }

    String getPlayAuth() {
        return playAuth;
    }

    public static class AliyunPlayAuthBuilder {
        private String vid;
        private String playAuth;
        private String quality;
        private String title;
        private String format;
        private int encripted;

        public void setVid(String vid) {
            this.vid = vid;
        }

        public void setPlayAuth(String playAuth) {
            this.playAuth = playAuth;
        }

        public void setQuality(String quality) {
            this.quality = quality;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public void setIsEncripted(int encripted) {
            this.encripted = encripted;
        }

        public AliyunPlayAuth build() {
            return new AliyunPlayAuth(this);
        }
    }
}
