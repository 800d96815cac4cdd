/*
 * Receives a file from the device by writing incoming chunks at their offsets into a newly created
 * local file. preStart records the path and size, replaces any existing file and opens it with
 * "rwd" at length zero. writeFile seeks, writes each chunk and updates progress, and finish closes
 * the handle. Calls are expected in that order, since writeFile does nothing without an open
 * handle.
 */
package com.lanmerel.cloud.obd.two.dev;

import com.norroro.commons.log.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RecvFilesFromDev {
    private String filePath = null;
    private long fileSize = 0L;
    private RandomAccessFile fileWriter; // 文件写入句柄
    private int pro = 0;
    private int fileTransPro = 0;

    public int preStart(String filePath, long fileSize) {
        this.filePath = filePath;
        this.fileSize = fileSize;
        // -1 means failure and 0 success; an IOException during creation is logged and leaves -1.
        int result = -1;
        try {
            result = createFile(filePath);
        } catch (IOException e) {
            LogUtils.e("文件创建失败");
        }
        return result;
    }

    private int createFile(String fileName) throws IOException {
        int result = -1;
        fileName = fileName.trim();
        File newFile = new File(fileName);
        if (newFile.exists()) {
            LogUtils.d("删除文件");
            newFile.delete();
        }
        if (!newFile.exists()) {
            // A path ending in the separator names a directory, so no file is created.
            if (fileName.endsWith(File.separator)) {
                LogUtils.d("创建文件" + fileName + "失败，目标不能是目录！");
                return result;
            }
            LogUtils.d("创建文件" + fileName);
            // A failed mkdirs is only logged; createNewFile then throws, and preStart returns -1.
            if (!newFile.getParentFile().exists() && !newFile.getParentFile().mkdirs()) {
                LogUtils.e("创建目录文件所在的目录失败！");
            }
            newFile.createNewFile();
        }

        // "rwd" writes file content synchronously to storage on each write, and setLength(0)
        // empties the file.
        fileWriter = new RandomAccessFile(newFile, "rwd");
        fileWriter.setLength(0);
        result = 0;
        return result;
    }

    // 写数据
    public int writeFile(byte[] data, int srcoffset, long offset, int len) {
        int result = -1;
        if (fileWriter != null) {
            try {
                // Clamps len to what data holds after srcoffset; e.g. 100 bytes with srcoffset 20
                // and len 100 writes 80.
                if (len + srcoffset > data.length) {
                    len = data.length - srcoffset;
                }
                LogUtils.d("写入数据长度：0x" + Integer.toHexString(len) + ",偏移地址:0x" + Long.toHexString(offset));
                fileWriter.seek(offset);
                fileWriter.write(data, srcoffset, len);
                // Progress uses the chunk's start offset, e.g. offset 900 of a 1000-byte file
                // gives 90 even when this chunk ends the file.
                pro = (int) ((offset * 100) / fileSize);
                result = 0;
            } catch (IOException e) {
                LogUtils.d("写文件出现IO异常");
                e.printStackTrace();
            }
        } else {
            LogUtils.d("文件对象不存在");
        }
        return result;
    }

    /**
     * Returns 0 only when an open handle was closed; the path and size are cleared in every case.
     */
    public int finish() {
        int result = -1;
        if (fileWriter != null) {
            try {
                fileWriter.close();
                fileWriter = null;
                result = 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        filePath = null;
        fileSize = 0;
        return result;
    }

    // -------------------以下为提供给外部使用的Get方法
    public boolean isProPush() {
        boolean bresult = false;
        // True once per whole-percent step, recording the reported value.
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

    public String getFilePath() {
        return this.filePath;
    }

    public String getFileName() {
        String path = "null";
        if (this.filePath != null) {
            String fName = filePath.trim();
            path = fName.substring(fName.lastIndexOf("/") + 1);
        }
        return path;
    }
}
