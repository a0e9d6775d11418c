/*
 * Plays the audio of the books in a theme through AudioServiceClient and steps to the next or
 * previous book on request. themeMap remembers themes passed to playThemeItem, albumMusicCache
 * keeps each book's fetched track list, and pendingRequests holds in-flight list requests by book
 * id so the same book is not fetched twice at once. Each fetched track is tagged with its themeId.
 * Next and previous read the current track's themeId and albumId, fetch the theme from the server
 * if it is not in themeMap, and then let moveToTrack pick the neighbouring playable book and play
 * it from its first track.
 */
package com.welrovex.danke.manager;

import android.os.Handler;

import com.welrovex.danke.base.BaseActivity;
import com.welrovex.danke.bean.BookBean;
import com.welrovex.danke.bean.BookTheme;
import com.welrovex.danke.bean.MusicInfo;
import com.welrovex.danke.net.BaseRequest;
import com.welrovex.danke.net.BaseRequestData;
import com.welrovex.danke.net.BaseResponse;
import com.welrovex.danke.net.BaseResponseData;
import com.welrovex.danke.net.data.GetAudioAlbumListData;
import com.welrovex.danke.net.data.GetBookThemeData;
import com.welrovex.danke.net.data.GetRecAudioAlbumListData;
import com.welrovex.danke.widget.audio.AudioServiceClient;
import com.welrovex.jdxkcompoents.utils.EmptyUtils;
import com.welrovex.jdxkcompoents.utils.T;

import java.util.ArrayList;
import java.util.HashMap;

public class BookThemePlayer {
    private static BookThemePlayer instance;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the singleton, so
     * toasts posted here run on that thread.
     */
    private Handler mainHandler = new Handler();
    private HashMap<Long, BookTheme> themeMap = new HashMap<>();
    /**
     * Keyed by the BookBean object itself, so a lookup only hits for a key that equals it under
     * BookBean's equals and hashCode.
     */
    private HashMap<BookBean, ArrayList<MusicInfo>> albumMusicCache = new HashMap<>();
    private HashMap<Long, BaseRequest> pendingRequests = new HashMap<>();

    /**
     * Created on the first call; every later call returns the same object, so the caches live as
     * long as the process.
     */
    public static BookThemePlayer getInstance() {
        if (instance == null) {
            instance = new BookThemePlayer();
        }
        return instance;
    }

    /**
     * position must be a valid index into bookTheme.items. Playback always begins at the book's
     * first track.
     */
    public void playThemeItem(BookTheme bookTheme, int position) {
        themeMap.put(bookTheme.id, bookTheme);
        BookBean book = bookTheme.items.get(position);
        if(albumMusicCache.get(book) == null) {
            loadAlbumMusic(bookTheme.id, book, 0);
        } else {
            startPlayback(albumMusicCache.get(book), 0);
        }
    }

    public void playNextTrack() {
        final MusicInfo currentMusic = AudioServiceClient.getCurrentMusicInfo();
        // Uses the themeId and albumId stored on the playing track by loadAlbumMusic. A theme
        // fetched by loadTheme is used for this one move only; themeMap is filled only by
        // playThemeItem.
        if (themeMap.get(currentMusic.themeId) == null) {
            loadTheme(currentMusic.themeId, currentMusic.albumId, 1);
        } else {
            BookTheme bookTheme = themeMap.get(currentMusic.themeId);
            moveToTrack(bookTheme, currentMusic.albumId, 1);
        }
    }

    public void playPreviousTrack() {
        final MusicInfo currentMusic = AudioServiceClient.getCurrentMusicInfo();
        if (themeMap.get(currentMusic.themeId) == null) {
            loadTheme(currentMusic.themeId, currentMusic.albumId, -1);
        } else {
            BookTheme bookTheme = themeMap.get(currentMusic.themeId);
            moveToTrack(bookTheme, currentMusic.albumId, -1);
        }
    }

    private void startPlayback(ArrayList<MusicInfo> musicList, int startIndex) {
        AudioServiceClient.playList(musicList, startIndex);
    }

    private void loadAlbumMusic(final long themeId, final BookBean book, final int startIndex) {
        // A second request for a book whose list is still loading returns at once, without
        // queueing another start.
        if (pendingRequests.get(book.id) != null) {
            return;
        }
        // Books of type REC use the recommended-list endpoint; every other type uses the
        // album-list endpoint.
        if("REC".equalsIgnoreCase(book.type)) {
            GetRecAudioAlbumListData getRecAudioAlbumListData = new GetRecAudioAlbumListData();
            getRecAudioAlbumListData.albumId = book.id;
            BaseRequest<BaseResponseData> baseRequest = RequestApi.getInstance().getRecAudioAlbumList(getRecAudioAlbumListData, new BaseRequest.BaseResponseListener<GetRecAudioAlbumListData.AudioAlbumListData>() {
                @Override
                public void onResponse(BaseRequestData requestData, int requestCode, String msg, BaseResponse<GetRecAudioAlbumListData.AudioAlbumListData> response) {
                    if (requestCode == 0) {
                        for (int i = 0; i < response.data.list.size(); i++) {
                            MusicInfo musicInfo = response.data.list.get(i);
                            musicInfo.themeId = themeId;
                            // Gives the track a non-zero albumId taken from recId, which next and
                            // previous later match against the theme's book ids.
                            if (musicInfo.albumId == 0 && musicInfo.recId != 0) {
                                musicInfo.albumId = musicInfo.recId;
                            }
                            if ("BOOK".equalsIgnoreCase(book.type)) {
                                musicInfo.albumType = "THEME_BOOK";//书籍主题
                            } else if ("REC".equalsIgnoreCase(book.type)) {
                                musicInfo.albumType = "THEME_RECOMMEND";//推荐条目主题
                                // courseId is 0 for an empty url; otherwise it is the absolute
                                // value of the url's string hash.
                                musicInfo.courseId = EmptyUtils.isEmpty(musicInfo.url) ? 0 : Math.abs(musicInfo.url.hashCode());
                            }
                        }
                        book.setMusicInfos(response.data.list);
                        albumMusicCache.put(book, response.data.list);
                        // A negative startIndex only fills the cache without starting playback.
                        if (startIndex >= 0) {
                            startPlayback(book.getMusicInfos(), startIndex);
                        }
                    }
                    // The pending entry is cleared whether or not the request succeeded, so a
                    // failed fetch can be tried again.
                    pendingRequests.remove(book.id);
                }
            });
            pendingRequests.put(book.id, baseRequest);
        } else {
            GetAudioAlbumListData getAudioAlbumListData = new GetAudioAlbumListData();
            getAudioAlbumListData.albumId = book.id;
            BaseRequest<BaseResponseData> baseRequest = RequestApi.getInstance().getAudioAlbumList(getAudioAlbumListData, new BaseRequest.BaseResponseListener<GetAudioAlbumListData.AudioAlbumListData>() {
                @Override
                public void onResponse(BaseRequestData requestData, int requestCode, String msg, BaseResponse<GetAudioAlbumListData.AudioAlbumListData> response) {
                    if (requestCode == 0) {
                        for (int i = 0; i < response.data.list.size(); i++) {
                            MusicInfo musicInfo = response.data.list.get(i);
                            musicInfo.themeId = themeId;
                            if ("BOOK".equalsIgnoreCase(book.type)) {
                                musicInfo.albumType = "THEME_BOOK";//书籍主题
                            } else if ("REC".equalsIgnoreCase(book.type)) {
                                musicInfo.albumType = "THEME_RECOMMEND";//推荐条目主题
                            }
                        }
                        book.setMusicInfos(response.data.list);
                        albumMusicCache.put(book, response.data.list);
                        if (startIndex >= 0) {
                            startPlayback(book.getMusicInfos(), startIndex);
                        }
                    }
                    pendingRequests.remove(book.id);
                }
            });
            pendingRequests.put(book.id, baseRequest);
        }
    }

    private void loadTheme(final long themeId, final long targetAlbumId, final int offset) {
        GetBookThemeData getBookThemeData = new GetBookThemeData();
        getBookThemeData.themeId = themeId;
        // A non-zero request code is ignored, so the move silently does not happen.
        RequestApi.getInstance().getBookTheme(getBookThemeData, new BaseRequest.BaseResponseListener<BookTheme>() {
            @Override
            public void onResponse(BaseRequestData requestData, int requestCode, String msg, BaseResponse<BookTheme> response) {
                if (requestCode == 0) {
                    BookTheme theme = response.data;
                    moveToTrack(theme, targetAlbumId, offset);
                }
            }
        });
    }

    /**
     * Example: items [A, B locked, C] with A playing and offset +1. The index goes 0 → 1, B is
     * skipped, and C at 2 is played from its first track. If the playing album is not among the
     * items, the index starts at -1, so next goes to the first book and previous goes to -2 and
     * shows the first-item toast.
     */
    private void moveToTrack(BookTheme theme, long targetAlbumId, int offset) {
        int startIndex = indexOfBook(targetAlbumId, theme.items);
        if (offset > 0) {
            startIndex++;
            // Stepping past the last book shows the last-item toast on mainHandler and plays
            // nothing.
            if (startIndex > theme.items.size() - 1) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        T.showShort(BaseActivity.getCurActivity(), "已是最后一条音频");
                    }
                });
                return;
            }
            BookBean book = theme.items.get(startIndex);
            if (book.isLocked || book.onlyText) {
                // The forward walk stops at the last index; if that book is also locked or
                // text-only, the toast is shown instead.
                while ((book.isLocked || book.onlyText) && startIndex < theme.items.size() - 1) {
                    startIndex++;
                    book = theme.items.get(startIndex);
                }
                if (book.isLocked || book.onlyText) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            T.showShort(BaseActivity.getCurActivity(), "已是最后一条音频");
                        }
                    });
                    return;
                }
            }
            // Both directions play the chosen book from track 0, using the cache when it holds
            // that book.
            if (albumMusicCache.get(book) == null) {
                loadAlbumMusic(theme.id, book, 0);
            } else {
                startPlayback(albumMusicCache.get(book), 0);
            }
        } else if (offset < 0) {
            startIndex--;
            if (startIndex < 0) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        T.showShort(BaseActivity.getCurActivity(), "这是第一条音频");
                    }
                });
                return;
            }
            BookBean book = theme.items.get(startIndex);
            if (book.isLocked || book.onlyText) {
                // The backward walk stops at index 0 under the same locked and text-only rule.
                while ((book.isLocked || book.onlyText) && startIndex > 0) {
                    startIndex--;
                    book = theme.items.get(startIndex);
                }
                if (book.isLocked || book.onlyText) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            T.showShort(BaseActivity.getCurActivity(), "这是第一条音频");
                        }
                    });
                    return;
                }
            }
            if (albumMusicCache.get(book) == null) {
                loadAlbumMusic(theme.id, book, 0);
            } else {
                startPlayback(albumMusicCache.get(book), 0);
            }
        }
    }

    /**
     * Linear search that returns the first book whose id equals albumId, or -1 if there is none.
     */
    private int indexOfBook(long albumId, ArrayList<BookBean> items) {
        for (int i = 0; i < items.size(); i++) {
            BookBean bookBean = items.get(i);
            if (bookBean.id == albumId) {
                return i;
            }
        }
        return -1;
    }

}
