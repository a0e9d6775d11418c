/*
 * Lists the device's JPEG and PNG images from the external media store, newest modified first, and
 * groups them by parent directory. getPhotoFolders first broadcasts a media-scan request and then
 * queries the content resolver of the application context obtained at construction. It returns a
 * map keyed by absolute directory path plus one aggregate entry under a fixed key that gathers
 * every listed photo in query order. Each Photo object is shared between its directory list and
 * the aggregate list. The public photos list is created empty in the constructor and is not filled
 * by this class.
 */
package com.welrovex.danke.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.welrovex.danke.bean.Photo;
import com.welrovex.danke.bean.PhotoFloder;
import com.welrovex.danke.global.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoManager {

    private Context context;
    private static PhotoManager instance;
    public ArrayList<Photo> photos;

    private PhotoManager() {
        if (context == null) {
            context = MyApplication.getInstance();
        }
        if (photos == null) {
            photos = new ArrayList<>();
        }
    }

    public static synchronized PhotoManager getInstance() {
        if (instance == null) {
            instance = new PhotoManager();
        }
        return instance;
    }

    /**
     * 扫描媒体文件
     */
    private void scanMediaFile() {
        // sendBroadcast returns at once, so the query in getPhotoFolders can run before any scan
        // triggered here has finished.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public Map<String, PhotoFloder> getPhotoFolders() {

        scanMediaFile();
        Map<String, PhotoFloder> mFolderInfos = new HashMap<String, PhotoFloder>();

        // The aggregate folder uses the same string as name, dirPath and map key, and it is
        // inserted before the query, so it is present even when no image is found.
        PhotoFloder allFloder = new PhotoFloder();
        allFloder.setName("所有图片");
        allFloder.setDirPath("所有图片");
        allFloder.setPhotoList(new ArrayList<Photo>());
        mFolderInfos.put("所有图片", allFloder);

        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        //ContentResolver  用于向外部提供进程或访问其他进程提供的数据的应用程序组件
        ContentResolver cntParser = context.getContentResolver();
        //查询sql，这里想获取什么数据库字段，可以再这里增加。
        Cursor cursor = cntParser.query(mImageUri, null,
                MediaStore.Images.Media.MIME_TYPE + " in(?, ?)",
                new String[] {"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED
                        + " desc");
        //有数据时，先取出路径和id字段的index，再逐条遍历
        if (cursor != null && cursor.getCount() > 0) {
            int mImagePathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int mImageID = cursor.getColumnIndex(MediaStore.Images.Media._ID);

            // In a do-while, the continue statements below jump to the while condition, so
            // moveToNext still advances past a skipped row.
            cursor.moveToFirst();//先移动
            do {//遍历
                String path = cursor.getString(mImagePathIndex);//拿到位置
                long id = cursor.getLong(mImageID);
                if (path == null)//路径为空，跳过
                    continue;
                File imageFile = new File(path);//拿到路径
                File floderFile = imageFile.getParentFile();//目录，比如：DCIM/Camera
                if (floderFile == null) {
                    continue;
                }
                String floderPath = floderFile.getAbsolutePath();
                // Keys are absolute directory paths, for example /storage/emulated/0/DCIM/Camera.
                // The first photo of a directory goes through the else branch, and later ones go
                // through this branch.
                if (mFolderInfos.containsKey(floderPath)) {///去看看有没有
                    Photo photo = new Photo(path);
                    photo.setId(id);
                    mFolderInfos.get(floderPath).getPhotoList().add(photo);
                    mFolderInfos.get("所有图片").getPhotoList().add(photo);
                } else {
                    PhotoFloder floder = new PhotoFloder();//没有的话，就去新建一个，然后填数据
                    List<Photo> photos = new ArrayList<>();
                    Photo photo = new Photo(path);
                    photo.setId(id);
                    photos.add(photo);
                    floder.setPhotoList(photos);

                    floder.setDirPath(floderPath);
                    // For the path /storage/emulated/0/DCIM/Camera, lastIndexOf finds the last
                    // separator and the name becomes "Camera".
                    floder.setName(floderPath.substring(floderPath
                            .lastIndexOf(File.separator) + 1));//文件夹名称取最后一个分隔符之后的部分
                    mFolderInfos.put(floderPath, floder);//然后塞进去
                    mFolderInfos.get("所有图片").getPhotoList().add(photo);
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return mFolderInfos;
    }
}
