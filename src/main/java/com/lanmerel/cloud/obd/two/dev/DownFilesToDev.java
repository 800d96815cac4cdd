/*
 * Serves a local file to the device in requested slices through a 256 KiB window that is read from
 * the file in forward order. preStart opens the file, reads the first window and marks the object
 * ready. getDownloadData then turns an absolute offset into an index in the window and reads the
 * next window when a request runs past it, so requests are expected to move forward through the
 * file. finish closes the file, and reset clears the state. Progress, the file's MD5 and the
 * stored frame are offered through getters.
 */
package com.lanmerel.cloud.obd.two.dev;

import com.common.tools.ToolsMD5;
import com.norroro.commons.log.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class DownFilesToDev {
    // 每次读文件的大小
    private static final int BUFFSIZE = 1024 * 256;
    private String filePath = null;
    private long fileDataTotal = 0L;
    private boolean isPreStart = false;
    private RandomAccessFile fileToDev = null;
    private byte[] fileBuff = new byte[BUFFSIZE];
    /**
     * Number of windows read so far; window k (counting from 1) holds the file bytes from
     * BUFFSIZE*(k-1).
     */
    private int readCount = 0;
    private int sendBuffPos = 0; // 在文件缓存中发送数据部分的开始索引
    private boolean bShouldRead = false;
    private int lastError = 0;
    /**
     * Reused output buffer; it only grows, so it can be longer than the requested length.
     */
    private byte[] sendBuffer = null;
    private int pro = 0;
    private int fileTransPro = 0;
    private byte[] fileMD5 = null;
    private byte[] frame2108 = null;

    public static final class Status {
        public static final int Ok = 0;
        public static final int NotPreStart = 1;
        public static final int Error_ReadFile = 2;
        public static final int Error_NotSuchFile = 3;
    }

    // 是否已准备好向设备下载
    private boolean isCanDownloadToDev = false;

    /**
     * Reopens with the stored path and frame when not ready. Returns Ok without doing anything
     * when already ready, or when no path or frame is stored, as after finish, which clears the
     * frame.
     */
    public int preStart() {
        int result = Status.Ok;
        if (isCanDownloadToDev || filePath == null || frame2108 == null) {
            return Status.Ok;
        } else {
            // 重新上传文件流程
            result = preStart(this.filePath, this.frame2108);
        }
        return result;
    }

    public int preStart(String filePath, byte[] frame2108) {
        // 先打开文件
        LogUtils.d("打开文件1" + filePath);
        int result = Status.Ok;
        if (isCanDownloadToDev) {
            return result;
        }
        this.isPreStart = true;
        LogUtils.d("打开文件2" + filePath);
        sendBuffer = new byte[1024];
        this.filePath = filePath;
        this.frame2108 = frame2108;
        // The open result is not checked here; the read that follows decides the returned status.
        tryOpenFile(new File(filePath));
        // 尝试读取文件的第一段数据包
        result = readDataFromFile();
        setLastError(result);
        // 判定流程是否执行正确
        if (isDoPreStart()) {
            this.isCanDownloadToDev = true;
        } else {
            this.isCanDownloadToDev = false;
        }
        return result;
    }

    public byte[] getDownloadData(long offset, int len) {
        if (isDoPreStart() == false) {
            setLastError(Status.NotPreStart);
            return null;
        }
        int result = Status.Ok;
        // Example: with readCount 1, offset 262000 and len 1024 give index 262000. Since 262000 +
        // 1024 passes 262144, the 144 bytes up to the window end are kept as head.
        this.sendBuffPos = (int) (offset - (long) (BUFFSIZE * (readCount - 1))); // 转为缓存索引
        // At most one block is read per call. A request that starts in this window and ends past
        // it keeps its part of this window, and the rest comes from the start of the next one.
        byte[] head = null;
        if (sendBuffPos + len > BUFFSIZE) {
            // 数据越界，说明也许要读取一次文件内容至缓存
            this.bShouldRead = true;
            if (sendBuffPos < BUFFSIZE) {
                head = Arrays.copyOfRange(fileBuff, sendBuffPos, BUFFSIZE);
            }
        }
        if (bShouldRead) {
            bShouldRead = false;
            result = readDataFromFile();
            if (result != Status.Ok) {
                setLastError(result);
                return null;
            }
        }
        // 取数据
        this.sendBuffPos = (int) (offset - (long) (BUFFSIZE * (readCount - 1)));
        LogUtils.d("下载偏移量：" + offset + "，缓存下标：" + sendBuffPos + "，从文件加载次数：" + readCount);
        if (sendBuffer.length < len) {
            sendBuffer = new byte[len];
        }
        if (head != null) {
            System.arraycopy(head, 0, sendBuffer, 0, head.length);
            System.arraycopy(fileBuff, 0, sendBuffer, head.length, len - head.length);
        } else {
            // The caller must take only the first len bytes; the array is shared and overwritten
            // by the next call.
            System.arraycopy(fileBuff, sendBuffPos, sendBuffer, 0, len);
        }
        setLastError(result);
        // Percent of the file covered up to this slice's end, e.g. 524288 of 1048576 bytes gives
        // 50.
        pro = (int) ((offset + len) * 100 / fileDataTotal);
        return sendBuffer;
    }

    public void finish() {
        // 将最后的文件关闭
        if (fileToDev != null) {
            try {
                fileToDev.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LogUtils.d("执行finish");
        reset();
    }

    /**
     * Clears all transfer state except filePath, so a later ready state needs preStart with a path
     * and frame.
     */
    private void reset() {
        fileToDev = null;
        isPreStart = false;
        fileMD5 = null;
        // 缓冲区也做调整
        readCount = 0;
        sendBuffPos = 0;
        bShouldRead = false;
        lastError = 0;
        sendBuffer = null;
        pro = 0;
        fileTransPro = 0;
        fileMD5 = null;
        fileDataTotal = 0L;
        frame2108 = null;

        isCanDownloadToDev = false;
    }

    private int tryOpenFile(File newFile) {
        int result = Status.Ok;
        // 判定其有效性
        try {
            fileToDev = new RandomAccessFile(newFile, "r"); // 以只读的方式打开
            fileDataTotal = fileToDev.length();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = Status.Error_NotSuchFile;
            LogUtils.d("文件不存在");
        } catch (IOException e) {
            e.printStackTrace();
            result = Status.Error_ReadFile;
        }
        return result;
    }

    private int readDataFromFile() {
        int result = Status.Ok;
        if (fileToDev != null) {
            try {
                fileToDev.read(fileBuff);
                this.readCount++;
            } catch (IOException e) {
                result = Status.Error_ReadFile;
                LogUtils.d("读取文件数据异常");
            }
        } else {
            result = Status.Error_NotSuchFile;
            LogUtils.d("文件不存在");
        }
        return result;
    }

    /**
     * Example with a 1000-byte file: offset 900 with len 100 passes, but offset 1000 with len 0
     * fails because the offset must lie inside the file.
     */
    public boolean checkValidDownloadLen(long offset, long len) {
        // 刚好等于文件末尾的也视为合法
        LogUtils.d("offset = " + offset + ",len = " + len + ",fileDataTotal = " + fileDataTotal);
        if (offset < fileDataTotal && offset + len <= fileDataTotal) {
            return true;
        }
        return false;
    }

    // -------------------以下为提供给外部使用的Get方法
    public String getFilePath() {
        return filePath;
    }

    public long getFileDataTotal() {
        return fileDataTotal;
    }

    private void setLastError(int errorCode) {
        this.lastError = errorCode;
    }

    public int getLastError() {
        return lastError;
    }

    public boolean isProPush() {
        boolean bresult = false;
        // True once per whole-percent step, recording the reported value, so callers push progress
        // only when it has changed.
        if (pro - fileTransPro >= 1) {
            fileTransPro = pro;
            bresult = true;
        } else {
            bresult = false;
        }
        return bresult;
    }

    public int getFileTransPro() {
        return fileTransPro;
    }

    // 分析其是否可以正常工作
    public boolean isDoPreStart() {
        // 先判定标志，再判定可能的状态
        if (isPreStart == false) {
            return false;
        }
        if (fileToDev == null || filePath == null || frame2108 == null) {
            return false;
        }
        return true;
    }

    public byte[] getFileMD5() {
        // Computed on the first request and cached until reset; after an IOException it stays null
        // and is tried again on the next call.
        if (fileMD5 == null && isDoPreStart()) {
            try {
                fileMD5 = ToolsMD5.getFileDataMD5(filePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileMD5;
    }

    public byte[] getFrame2108() {
        return frame2108;
    }

    public String getFileName() {
        // Returns the text after the last '/', or the literal "null" when no path is set.
        String path = "null";
        if (this.filePath != null) {
            String fName = filePath.trim();
            path = fName.substring(fName.lastIndexOf("/") + 1);
        }
        return path;
    }
}
