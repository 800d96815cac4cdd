/*
 * Scans received hardware bytes for frames that start with A5 5A. Each frame has a big-endian
 * two-byte data length at offsets 5 and 6 and ends with a checksum byte. Every frame that passes
 * checkSum is copied into one Bundle, which is posted once per call through the shared DataRouting
 * from NetModelManager. EasyProcessNetData only reads the buffer up to its position.
 * EasyProcessNetDataEx flips the buffer and keeps an incomplete trailing frame at its start, so
 * the next read can append to it.
 */
package com.net.data;

import android.os.Bundle;

import com.common.LocalProtocol;
import com.norroro.commons.log.LogUtils;
import com.net.model.NetModelManager;

import java.nio.ByteBuffer;

public class ClassHardwareNetRule {

	// A5 是所有功能协议首字节
	private static final int HEAD_A5 = 0;

	// 5A 是协议第二字节
	private static final int HEAD_5A = 1;

	// 数据长度
	private static final int DATALEN = 5;



	public ClassHardwareNetRule(){

	}

	/**
	 * Reads bytes 0 to position() by absolute index and never moves the buffer, so the caller
	 * decides what to do with leftover bytes. readbuff must be array-backed because the copy and
	 * checkSum use array(). Always returns 0.
	 */
	public int EasyProcessNetData(ByteBuffer readbuff){
		int total = 0;
		Bundle bundle = null;
		ByteBuffer readb = null;
		int size = readbuff.position();
		int i=0;
		for(i=0; i<size; i++){
			int ch = readbuff.get(i) & 0xFF;
			if(ch == 0xA5){
				if(i+1 >= size){
					break;
				}
				ch = readbuff.get(i+1) & 0xFF;
				if(ch == 0x5A){
					if((i+4+3) > size){// 包头7字节：A5,5A,3字节,长度(2字节)
						break;
					}
					int len = readbuff.get(i+5) & 0xFF;
					len = (len<<8) | ((readbuff.get(i+6)) & 0xFF);// TCP粘包数据拆包
					if(len > 1460){// 硬件发送给控制端的所有数据包长度都不能超过1460字节
						continue;
					}
					if((i+4+3+len+1) > size){// 包头7字节 + 数据 + 1字节校验和
						break;
					}					
					// The sum covers the whole frame including its last byte, so a frame is valid
					// when all its bytes add up to a multiple of 256; for example A5 5A 00 00 00
					// 00 01 10 sums to 0x110 and needs a final F0.
					byte checksum = checkSum(readbuff.array(),i,i+4+3+len+1);
					if(checksum != 0){
						continue;
					}
					else{					
						// Each frame is copied into its own array, so the Bundle holds no
						// reference to readbuff's array.
						readb = ByteBuffer.allocate(len+4+3+1);
						readb.put(readbuff.array(),i,len+4+3+1);

						if(bundle==null){
							bundle = new Bundle();
						}						
						// Frames are stored as d0/s0, d1/s1 and so on, where s is the frame length
						// (the copy's position after put); the count goes into total after the
						// loop.
						bundle.putByteArray("d"+total, readb.array());
						bundle.putInt("s"+total, readb.position());
						total++;

						// Leaves i on the checksum byte, and the loop's i++ then moves to the next
						// frame; for example i=0 with len=1 covers bytes 0..8 and scanning resumes
						// at 9.
						i = i + len + 4 + 3;
					}
				}

			}
		}

		// Nothing is posted when no valid frame was found, which is also the only case where
		// bundle is still null.
		if(total > 0){
			bundle.putInt("total", total);
			bundle.putInt("source", LocalProtocol.Net.NET_SEND_TO_H);
			NetModelManager.GetDataRouting().PostMsgToFace(LocalProtocol.Net.NET_SEND_TO_H, bundle);
		}

		return 0;
	}

	/**
	 * 拆分缓冲区中的完整数据包，不完整的数据保留在缓冲区开头等待下一次拼接
	 * @param readbuff 接收数据的缓冲区（写模式）
	 * @return 处理后缓冲区的位置
	 */
	public int EasyProcessNetDataEx(ByteBuffer readbuff){
        LogUtils.d("position = " + readbuff.position());
        // flip puts the buffer in read mode, so limit marks the end of the received data and
        // absolute gets start from index 0.
        readbuff.flip();
        LogUtils.d("有效数据长度limit = " + readbuff.limit());

        int total = 0;
		Bundle bundle = null;
		ByteBuffer readb = null;

		int size = readbuff.limit();

		int i=0;
		for(i=0; i<size; i++){
			int ch = readbuff.get(i) & 0xFF;
			if(ch == 0xA5){
				if(i+1 >= size){
				    break;
                }
				ch = readbuff.get(i+1) & 0xFF;
				if(ch == 0x5A){
					if((i+4+3) > size){// 包头7字节：A5,5A,3字节,长度(2字节)
                        break;
					}
					int len = readbuff.get(i+5) & 0xFF;
					len = (len<<8) | ((readbuff.get(i+6)) & 0xFF);// TCP粘包数据拆包
                    if(len > 1460){// 硬件发送给控制端的所有数据包长度都不能超过1460字节
						continue;
					}
					if((i+4+3+len+1) > size){// 包头7字节 + 数据 + 1字节校验和
                        LogUtils.d("后面数据不完整，保存下来拼接下一次的数据");
						break;
					}
					byte checksum = checkSum(readbuff.array(),i,i+4+3+len+1);
					if(checksum != 0){
						continue;
					}
					else{
						readb = ByteBuffer.allocate(len+4+3+1);
						readb.put(readbuff.array(),i,len+4+3+1);

						if(bundle==null){
							bundle = new Bundle();
						}
						bundle.putByteArray("d"+total, readb.array());
						bundle.putInt("s"+total, readb.position());
						total++;

						i = i + len + 4 + 3;
					}
				}

			}
		}
        // i is where scanning stopped: size after a full scan, or the start of an incomplete frame
        // or a lone trailing A5 after a break. compact moves that tail to index 0 with position
        // after it. Otherwise clear empties the buffer, so trailing bytes that were not a frame
        // start are dropped.
        readbuff.position(i);
        if(readbuff.hasRemaining()){
            readbuff.compact();
        }
        else{
            readbuff.clear();
        }
		if(total > 0){
			bundle.putInt("total", total);
			bundle.putInt("source", LocalProtocol.Net.NET_SEND_TO_H);
			NetModelManager.GetDataRouting().PostMsgToFace(LocalProtocol.Net.NET_SEND_TO_H, bundle);
		}
        int position = readbuff.position();
        LogUtils.d("total = " + total + ",position = " + position);
		// The returned position is the number of bytes kept for the next read, or 0 when
		// everything was consumed.
		return position;
	}



	/**
	 * Adds bytes from strat (inclusive) to end (exclusive) as unsigned values, keeps the low 8
	 * bits and returns their negation, so the result is zero exactly when the sum is a multiple of
	 * 256.
	 */
	public static byte checkSum(byte[] data, int strat, int end){
		int sum =0;
		//前面都是实际数据，最后一字节是校验值
		for(int i=strat; i<end; i++){
			sum += (data[i] & 0xFF);
		}
		sum =  (new Integer(sum).byteValue());
		return (byte)(0-sum);
	}

}
