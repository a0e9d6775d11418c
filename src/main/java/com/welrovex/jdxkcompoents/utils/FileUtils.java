/*
 * Builds, and mostly creates, the app's folders under a "DKLL" folder in external storage, and
 * adds small helpers for object files and sizes. getPath is the base that the others build on: it
 * appends a subfolder name and creates the folder. Course helpers nest "downloads/<courseId>" with
 * "image", "voice" and "video" subfolders beneath it. Most getters call mkdirs as a side effect
 * and ignore its result, so even a lookup writes to storage. serializeObj and deserializePerson
 * share the "course" subfolder, so a name written by one is read back by the other.
 */
package com.welrovex.jdxkcompoents.utils;

import android.os.Environment;

import com.support.errors.runtime.handling.internal.util.ErrorLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileUtils {


    public static final String CACHE_FILES = "cache";

    public static final String DOWNLOAS_FILES = "downloads";

    /**
     * This is the subfolder that serializeObj and deserializePerson use for object files.
     */
    public static final String OBJECT_FILES = "course";

    /**
     * 在SD卡上创建一个文件夹
     *
     * @param dirName 文件夹名
     * @return 文件夹
     */
    public static File getPath(String dirName) {
        // For example, getPath("cache") gives <external storage>/DKLL/cache. If mkdirs fails, the
        // File is still returned, pointing at a folder that does not exist.
        File SDdir = new File(Environment.getExternalStorageDirectory()
                + "/DKLL/" + dirName);
        if (!SDdir.exists()) // 判断文件目录是否存在
        {
            SDdir.mkdirs();
        }
        return SDdir;
    }


    /**
     * 获取根目录
     *
     * @return 根目录的绝对路径
     */
    public static String getRootPath() {
        File SDdir = new File(Environment.getExternalStorageDirectory() + "/DKLL");
        if (!SDdir.exists()) // 判断文件目录是否存在
        {
            SDdir.mkdirs();
        }
        return SDdir.getAbsolutePath();
    }


    /**
     * 课程根路径
     *
     * @param courseId 课程id
     * @return 课程目录
     */
    public static File getCoursePath(long courseId) {
        // This names the same folder as getCourseFilesPath but never creates it, so the File may
        // not exist. For example, courseId 42 gives .../DKLL/downloads/42.
        return new File(getPath(FileUtils.DOWNLOAS_FILES) + "/" + String.valueOf(courseId));
    }


    /**
     * 课程图片文件
     *
     * @param courseId 课程id
     * @param imageUrl 图片地址
     * @return 图片文件
     */
    public static File getCourseImagePath(long courseId, String imageUrl) {
        // Calling this creates both the course folder and its "image" subfolder. Only the parent
        // folders are created, not the returned file itself.
        String imagePath = getCourseFilesPath(courseId) + "/image";
        File imageFilePath = new File(imagePath);
        if (!imageFilePath.exists()) {// 不存在
            imageFilePath.mkdirs();
        }
        return new File(imageFilePath, Util.getMD5(imageUrl));
    }


    /**
     * 课程索引
     *
     * @return 下载目录
     */
    public static File getCourseIndexPath() {
        // getPath has already created "downloads", so this check normally passes. File drops the
        // trailing "/" when it normalises the path.
        File dataPath = new File(getPath(FileUtils.DOWNLOAS_FILES) + "/");
        if (!dataPath.exists()) {
            dataPath.mkdirs();
        }
        return dataPath;
    }


    /**
     * 课程音频文件
     *
     * @param courseId 课程id
     * @param voiceUrl 音频地址
     * @return 音频文件
     */
    public static File getCourseVoicePath(long courseId, String voiceUrl) {
        String voicePath = getCourseFilesPath(courseId) + "/voice";
        File voiceFilePath = new File(voicePath);
        if (!voiceFilePath.exists()) {// 不存在
            voiceFilePath.mkdirs();
        }
        String voiceName = "" + voiceUrl.subSequence(voiceUrl.lastIndexOf("/") + 1, voiceUrl.length());
        return new File(voiceFilePath, voiceName);
    }


    /**
     * 课程文件路径
     *
     * @param courseId 课程id
     * @return 课程文件目录
     */
    public static File getCourseFilesPath(long courseId) {
        File courseFileDir = new File(getPath(FileUtils.DOWNLOAS_FILES) + "/" + courseId);
        if (!courseFileDir.exists()) {
            courseFileDir.mkdirs();
        }
        return courseFileDir;
    }

    /**
     * 视频缓存目录
     *
     * @return 视频缓存目录
     */
    public static File getVideoCacheFilesPath() {
        // The video cache sits under "cache/video", separate from the per-course download folders.
        File courseFileDir = new File(getPath(FileUtils.CACHE_FILES) + File.separator + "video");
        if (!courseFileDir.exists()) {
            courseFileDir.mkdirs();
        }
        return courseFileDir;
    }

    /**
     * mp4
     *
     * @param courseId 课程id
     * @param imageUrl 视频地址
     * @return 视频文件
     */
    public static File getCourseVideoPath(long courseId, String imageUrl) {
        String imagePath = getCourseFilesPath(courseId) + "/video";
        File imageFilePath = new File(imagePath);
        if (!imageFilePath.exists()) {// 不存在
            imageFilePath.mkdirs();
        }
        return new File(imageFilePath, Util.getMD5(imageUrl));
    }


    /**
     * 序列化
     *
     * @param serializable 要保存的对象
     * @param name 文件名
     * @throws IOException
     */
    public static void serializeObj(Serializable serializable, String name) throws IOException {
        // The name is appended directly to the folder path, so an existing file of that name is
        // overwritten. A name containing "/" points into a subfolder. Errors from opening or
        // writing propagate to the caller.
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(getPath(OBJECT_FILES) + "/" + name));
        objectOutputStream.writeObject(serializable);
        objectOutputStream.close();
    }

    /**
     * 反序列化
     *
     * @param filePath 文件名
     * @return 读取的对象
     * @throws Exception
     */
    public static Object deserializePerson(String filePath) throws Exception {
        // Errors are not logged here: a missing file, an IO error or ClassNotFoundException
        // propagates to the caller. The finally block closes the file stream that the
        // ObjectInputStream wraps.
        FileInputStream fileInputStream = new FileInputStream(getPath(OBJECT_FILES) + "/" + filePath);
        try {
            ObjectInputStream inputStream = new ObjectInputStream(fileInputStream);
            return inputStream.readObject();
        } finally {
            fileInputStream.close();
        }
    }


    /**
     * 获取单个文件的大小，文件不存在时创建空文件
     *
     * @return 返回文件的大小
     */
    public static long getFileSize(File file) {
        long size = 0;
        FileInputStream fis = null;

        try {
            // A missing file is created empty and the method returns 0. A failure to open or
            // create is logged and also returns 0.
            if (file.exists()) {
                fis = new FileInputStream(file);
                // The size comes from available() on a freshly opened stream, meaning the bytes
                // readable from the start of the file.
                size = fis.available();
            } else {
                file.createNewFile();
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return size;
    }


    /**
     * 获取指定文件夹的大小
     *
     * @param f 文件夹
     * @return 文件夹内所有文件的大小总和
     * @throws IOException
     */
    @SuppressWarnings("resource")
    public static long getFileSizes(File f) throws IOException {
        long size = 0;
        // listFiles returns null when f is not a directory or cannot be listed, so a plain file or
        // a missing path gives 0 rather than its own size. Subfolders are summed recursively. For
        // example, a 10-byte file plus a subfolder holding a 5-byte file gives 15.
        File flist[] = f.listFiles();
        if (flist != null) {
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFileSizes(flist[i]);
                } else {
                    size = size + getFileSize(flist[i]);
                }
            }
        }
        return size;
    }


    /**
     * 判断文件名是否带有扩展名
     *
     * @param PathAndName 文件路径或文件名
     * @return 是否带有扩展名
     */
    public static boolean hasExtentsion(String PathAndName) {
        // This returns true only when a dot exists and is not the last character. So "a.txt" and
        // ".bashrc" give true, while "a." and "a" give false. The dot may sit in a folder part, so
        // "dir.v1/file" also gives true.
        int dotPos = PathAndName.lastIndexOf('.');
        if (0 <= dotPos && dotPos < PathAndName.length() - 1) {
            return true;
        }
        return false;
    }

}
