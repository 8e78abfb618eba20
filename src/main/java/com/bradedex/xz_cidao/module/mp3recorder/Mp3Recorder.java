/*
 * Records mono 16-bit microphone audio on its own thread, encodes each nonempty read through
 * LameUtil and appends the result to outputFile. startRecording sets the volatile recording flag
 * and launches the thread. The thread initializes the recorder, loops read-encode-write while the
 * flag holds, then flushes the encoder, closes the file and releases the recorder. stopRecording
 * only clears the flag, so completion is signalled later by MSG_STOP. Status codes go through the
 * handler to EventBus events carrying recordId, and the latest samples are copied under a
 * class-wide lock for getCurrentVolume.
 */
package com.bradedex.xz_cidao.module.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * 使用lame压缩
 */
public class Mp3Recorder {
	private static final int DEFAULT_SAMPLE_RATE = 44100;
	private static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
	private static final PCMFormat AUDIO_FORMAT = PCMFormat.PCM_16BIT;
	private static final int CHANNEL_COUNT = 1;
	private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
	private static final int LAME_QUALITY = 7;
	private static final int BIT_RATE = 32;

	/**
	 * Codes 0 and 1 mark start and stop; the handler posts every other value as an error event
	 * with that code.
	 */
	public static final int MSG_START = 0;
	public static final int MSG_STOP = 1;
	public static final int MSG_INIT_ERROR = 2;
	public static final int MSG_FILE_ERROR = 3;
	public static final int MSG_RECORD_ERROR = 4;
	public static final int MSG_READ_ERROR = 5;
	public static final int MSG_ENCODE_ERROR_6 = 6;
	public static final int MSG_ENCODE_ERROR_7 = 7;
	public static final int MSG_CLOSE_ERROR = 8;

	private File outputFile;
	private AudioRecord audioRecord = null;
	private int minBufferSize;

	private FileOutputStream outputStream;
	private volatile boolean recording = false;

	private static final int MAX_VOLUME = 2000;
	private int volume;
	private short[] lastAudioBuffer;
	private int lastReadCount;

	/**
	 * 录音的ID
	 */
	private int recordId = -1;
	/**
	 * Read by initRecorder when the recording thread starts, so setSampleRate affects the next
	 * recording, not the current one.
	 */
	private int sampleRate = DEFAULT_SAMPLE_RATE;


	/**
	 * 将录音的开始、停止和出错状态作为事件发送出去
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A no-arg Handler binds to the Looper of the thread that creates the recorder, so
			// messages sent from the recording thread are posted to EventBus on that thread.
			switch (msg.what) {
				case MSG_START:
					EventBus.getDefault().post(new AppEvents.RecordStartEvent(recordId));
					break;
				case MSG_STOP:
					EventBus.getDefault().post(new AppEvents.RecordStopEvent(recordId));
					break;
				default:
					String.format("msg value=%d", msg.what);
					EventBus.getDefault().post(new AppEvents.RecordErrorEvent(recordId, msg.what));
					break;
			}
		}
	};

	public Mp3Recorder(File outputFile) {
		this.outputFile = outputFile;
	}

	public Mp3Recorder(File outputFile, int recordId) {
		this.outputFile = outputFile;
		this.recordId = recordId;
	}

	private short[] audioBuffer;
	private byte[] mp3Buffer;

	/**
	 * Level is 10·log10 of the mean squared sample, and each square fits an int. For example,
	 * samples of ±1000 give a mean of 1,000,000 and a volume of 60. A readSize of 0 leaves volume
	 * unchanged, and all-zero samples give −Infinity, which the int cast turns into
	 * Integer.MIN_VALUE.
	 */
	private void calculateVolume(short[] buffer, int readSize) {
		double sum = 0;
		for (int i = 0; i < readSize; i++) {
			sum += buffer[i] * buffer[i];
		}
		if (readSize > 0) {
			double amplitude = sum / readSize;
			volume = (int) (10d * Math.log10(amplitude));
		}
	}

	private boolean initRecorder() {
		try {
			// getMinBufferSize reports failure with a negative value, which stops setup with
			// MSG_INIT_ERROR.
			if ((minBufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIG, AUDIO_FORMAT.getAudioFormat())) < 0) {
				if (handler != null) {
					handler.sendEmptyMessage(MSG_INIT_ERROR);
				}
				return false;
			}

			// 创建AudioRecord对象
			audioRecord = new AudioRecord(AUDIO_SOURCE, sampleRate, CHANNEL_CONFIG,
					AUDIO_FORMAT.getAudioFormat(), minBufferSize * 2);
			audioBuffer = new short[minBufferSize];
			// Sized as 7200 bytes plus 1.25 per buffer byte; e.g. minBufferSize 3584 gives 7200 +
			// 3584 × 2 × 1.25 = 16160 bytes.
			mp3Buffer = new byte[(int) (7200 + (audioBuffer.length * 2 * 1.25))];

			try {
				outputStream = new FileOutputStream(outputFile);
			} catch (FileNotFoundException e) {
				audioRecord.release();
				audioRecord = null;
				if (handler != null) {
					handler.sendEmptyMessage(MSG_FILE_ERROR);
				}
				return false;
			}
			LameUtil.init(sampleRate, CHANNEL_COUNT, sampleRate, BIT_RATE, LAME_QUALITY);
			return true;
		} catch (Exception e) {
			if (handler != null) {
				handler.sendEmptyMessage(MSG_RECORD_ERROR);
			}
			return false;
		}
	}

	public int getMaxVolume() {
		return MAX_VOLUME;
	}

	public int getCurrentVolume() {
		synchronized (Mp3Recorder.class) {
			// Before any read, lastReadCount is 0, so the null buffer is never indexed and volume
			// keeps its last value, 0 at first.
			calculateVolume(lastAudioBuffer, lastReadCount);
		}
		return volume;
	}

	/**
	 * 返回音量，最大不超过 MAX_VOLUME
	 */
	public int getLimitedVolume() {
		if (volume >= MAX_VOLUME) {
			return MAX_VOLUME;
		} else {
			return volume;
		}
	}

	public boolean isRecording() {
		return recording;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * 开始录音，在后台线程中录制并编码为mp3写入文件
	 */
	public void startRecording() throws IOException {
		// The flag is set on the caller's thread before the worker starts, so a second call during
		// startup returns at once.
		if (recording) {
			return;
		}

		recording = true;
		new Thread() {
			@Override
			public void run() {
				//设置线程优先级
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				if (!initRecorder()) {
					recording = false;
					return;
				}
				try {
					audioRecord.startRecording();
				} catch (IllegalStateException e) {
					audioRecord.release();
					audioRecord = null;
					try {
						outputStream.close();
					} catch (IOException ignored) {
					}
					// Init succeeded, so the stream and encoder are open and must be closed along
					// with the recorder.
					LameUtil.close();
					if (handler != null) {
						handler.sendEmptyMessage(MSG_RECORD_ERROR);
					}
					recording = false;
					return;
				}
				//开始录音
				if (handler != null) {
					handler.sendEmptyMessage(MSG_START);
				}

				while (recording) {
					//实际读取的数据长度
					//没有什么特殊情况的话，基本上是 minBufferSize
					int readSize = audioRecord.read(audioBuffer, 0, minBufferSize);
					if (readSize < 0) {
						if (handler != null) {
							handler.sendEmptyMessage(MSG_READ_ERROR);
						}
						break;
					} else if (readSize == 0) {

					} else {
						int encodedSize = LameUtil.encode(audioBuffer, audioBuffer, readSize, mp3Buffer);
						if (encodedSize < 0) {
							if (handler != null) {
								handler.sendEmptyMessage(MSG_ENCODE_ERROR_6);
							}
							break;
						} else if (encodedSize > 0) {
							try {
								outputStream.write(mp3Buffer, 0, encodedSize);
							} catch (IOException e) {
								if (handler != null) {
									handler.sendEmptyMessage(MSG_ENCODE_ERROR_7);
								}
								break;
							}
						}
						// A clone is stored so the next read into audioBuffer cannot change the
						// samples getCurrentVolume reads.
						synchronized (Mp3Recorder.class) {
							//用于外部读取当前的音量值
							lastAudioBuffer = audioBuffer.clone();
							lastReadCount = readSize;
						}
					}
				}

				// Every loop exit, including error breaks, reaches this flush, the file close, the
				// recorder release and MSG_STOP, so listeners see a stop event after an error too.
				int flushResult = LameUtil.flush(mp3Buffer);
				try {
					if (flushResult < 0) {
						if (handler != null) {
							handler.sendEmptyMessage(MSG_ENCODE_ERROR_6);
						}
					} else if (flushResult > 0) {
						outputStream.write(mp3Buffer, 0, flushResult);
					}
				} catch (IOException e) {
					if (handler != null) {
						handler.sendEmptyMessage(MSG_ENCODE_ERROR_7);
					}
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							if (handler != null) {
								handler.sendEmptyMessage(MSG_CLOSE_ERROR);
							}
						}
					}
				}

				audioRecord.stop();
				audioRecord.release();
				audioRecord = null;
				LameUtil.close();
				recording = false;
				//停止录音
				if (handler != null) {
					handler.sendEmptyMessage(MSG_STOP);
				}
			}
		}.start();
	}

	/**
	 * Only asks the worker to stop; it finishes the current read, flushes and closes, then sends
	 * MSG_STOP.
	 */
	public void stopRecording() {
		recording = false;
	}

}
