/*
 * Plays 4-bit ADPCM sounds through a fixed pool of eight playback threads that start when the
 * class loads, each streaming 16-bit mono PCM into an AudioTrack. create registers a sound under a
 * new id. play hands a sound to the first idle player, stop pauses every player holding it so a
 * later play resumes from the same decoder position, and dispose asks those players to finish with
 * it. Sounds and players share refCount, which attach raises and releaseTrack lowers. They also
 * share each player's finished flag, through which callers and the player itself ask the run loop
 * to drop its track.
 */
package adapter;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.HashMap;

public final class AdpcmSound {

	public int id;
	public boolean stopped;
	public int sampleRate;
	public byte[] data;
	public int refCount;
	public boolean looping;
	
	/**
	 * The pool is fixed: when all eight players hold a sound, play on a new sound does nothing.
	 */
	public static AdpcmSound.PlaybackThread[] players = new AdpcmSound.PlaybackThread[8];
	/**
	 * Incremented before use in create, so the first id is 1.
	 */
	public static int nextId;
	public static HashMap<Integer, AdpcmSound> sounds = new HashMap<Integer, AdpcmSound>();
	
	static {
		for (int i = 0; i < players.length; i++) {
			players[i] = new AdpcmSound.PlaybackThread();
			players[i].start();
		}
	}
	
	public static class PlaybackThread implements Runnable {

		public Thread thread;
		public boolean running = true;
		public boolean finished;
		public boolean paused;
		
		public float volume;
		public float pendingVolume;
		/**
		 * Smallest stream buffer, in bytes, that the platform accepts for mono 16-bit output at
		 * each rate; it sizes both the track and, rounded, each decoded chunk.
		 */
		public static final int minBuf22k = AudioTrack.getMinBufferSize(
				22050, AudioFormat.CHANNEL_OUT_MONO, 
			    AudioFormat.ENCODING_PCM_16BIT);
		public static final int minBuf44k = AudioTrack.getMinBufferSize(
				44100, AudioFormat.CHANNEL_OUT_MONO, 
			    AudioFormat.ENCODING_PCM_16BIT);
		/**
		 * Rounded down to a multiple of 4 because decode writes four bytes (two samples) per input
		 * byte; a minimum of 3530 gives 3528.
		 */
		public final byte[] buffer22k = new byte[minBuf22k / 4 * 4];
		public final byte[] buffer44k = new byte[minBuf44k / 4 * 4];
		/**
		 * Pause used after the last input byte so queued audio can play out before the track is
		 * dropped; a 4096-byte minimum at 44100 Hz gives 4096*1000/44100 = 92 ms.
		 */
		public static final int sleepMs22k = minBuf22k * 1000 / 22050;
		public static final int sleepMs44k = minBuf44k * 1000 / 44100;
		public byte[] currentBuffer;
		public AudioTrack currentTrack;
		public AudioTrack track22k;
		public AudioTrack track44k;
		public AdpcmSound sound;
		public AdpcmDecoder decoder;
		
		@Override
		public void run() {
			while (running) {
				// The test is repeated inside the lock, so a notify from attach or stopThread that
				// comes just before the wait is not lost; continue then re-tests running.
				if (decoder == null || paused) {
					try {
						synchronized (this) {
							if (decoder == null || paused)
								wait();
						}
					} catch (Exception e) {
						// ignore
					}
					continue;
				}
				prepareTrack();
				writeBuffer();
				// finished is set by writeBuffer at end of input, by prepareTrack on a failed
				// track, or by setPaused; the track is released only here, after the write.
				if (finished) {
					finished = false;
					releaseTrack();
				}
			}
		}
		
		public final void prepareTrack() {
			// A bound track stays in use until releaseTrack clears currentTrack.
			if (currentTrack != null) {
				return;
			}
			int sampleRate = sound.sampleRate;
			if (sampleRate == 22050) {
				// Each player keeps one track per rate and reuses it across sounds; only
				// stopThread releases them.
				if (track22k == null) {
					track22k = new AudioTrack(
							AudioManager.STREAM_MUSIC, 22050, 
			                AudioFormat.CHANNEL_OUT_MONO,
			                AudioFormat.ENCODING_PCM_16BIT, 
			                minBuf22k, AudioTrack.MODE_STREAM);
				}
				currentBuffer = buffer22k;
				currentTrack = track22k;
			} else {
				if (track44k == null) {
					track44k = new AudioTrack(
							AudioManager.STREAM_MUSIC, 44100, 
			                AudioFormat.CHANNEL_OUT_MONO,
			                AudioFormat.ENCODING_PCM_16BIT, 
			                minBuf44k, AudioTrack.MODE_STREAM);
				}
				currentBuffer = buffer44k;
				currentTrack = track44k;
			}
			// A track that failed to initialise is never played; finished makes writeBuffer skip
			// the write and run release it at once.
			if (currentTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
				currentTrack.play();
				// Uses the last applied volume; a pending change takes effect after the next
				// write.
				currentTrack.setStereoVolume(volume, volume);
			} else {
				finished = true;
			}
		}
		
		public final void writeBuffer() {
			// A looping decoder restarts its input itself.
			if (!decoder.hasMore() && !decoder.looping) {
				// Sleep about one buffer's time so the samples already written can play out before
				// the track is given up.
				try {
					if (sound.sampleRate == 22050) {
						Thread.sleep(sleepMs22k);
					} else {
						Thread.sleep(sleepMs44k);
					}
				} catch (Exception e) {
					// ignore
				}
				finished = true;
			}
			if (finished) {
				return;
			}
			// decode fills the whole buffer, padding with silence once input ends; a stream-mode
			// write blocks until the track has room, which paces this loop to playback speed.
			decoder.decode(currentBuffer);
			currentTrack.write(currentBuffer, 0, currentBuffer.length);
			if (volume != pendingVolume) {
				currentTrack.setStereoVolume(pendingVolume, pendingVolume);
				volume = pendingVolume;
			}
		}
		
		public final void releaseTrack() {
			currentTrack = null;
			// When paused, sound and decoder are kept so play can resume at the same input
			// position; otherwise the player becomes free for another sound.
			sound.refCount--;
			if (!paused) {
				decoder = null;
				sound = null;
			}
		}
		
		public void start() {
			// A daemon thread, so it does not keep the process alive; 16384 bytes is the requested
			// stack size.
			thread = new Thread(null, this, "PlayThread", 16384);
			thread.setDaemon(true);
			thread.start();
		}
		
		public void attach(AdpcmSound sound) {
			this.sound = sound;
			// An existing decoder is kept, so resuming continues where the pause stopped.
			if (decoder == null) {
				decoder = new AdpcmDecoder(sound.data, sound.looping);
			}
			// A stop not yet handled by the run loop is cancelled; its play is still counted.
			if (finished)
				finished = false;
			else
				sound.refCount++;
			// paused is cleared before the notify, so the woken run loop proceeds instead of
			// waiting again.
			paused = false;
			synchronized (this) {
				notify();
			}
		}

		public AdpcmSound getSound() {
			return sound;
		}
		
		public void stopThread() {
			// Clearing running and waking the thread lets run leave its loop; join waits for that,
			// so the tracks are released only after it stops writing to them.
			running = false;
			try {
				synchronized (this) {
					notify();
				}
				thread.join();
				if (track22k != null)
					track22k.release();
				if (track44k != null)
					track44k.release();
			} catch (Exception e) {
				// ignore
			}
		}
		
		public void setVolume(float volume) {
			pendingVolume = volume;
		}

		public void setPaused(boolean paused) {
			this.paused = paused;
			// Only a player with a decoder has a track to drop; run then calls releaseTrack, which
			// keeps the sound when paused is true.
			if (decoder != null) {
				finished = true;
			}
		}
	}
	
	/**
	 * Decodes 4-bit IMA ADPCM: the first two bytes hold the starting sample as a signed
	 * little-endian value, and each later byte holds two samples, high nibble first.
	 */
	public static class AdpcmDecoder {

		public int predicted;
		public int stepIndex;
		public int step;
		public byte[] input;
		public int inputPos;
		public boolean looping;

		/**
		 * 89 step sizes, so stepIndex must stay within 0..88.
		 */
		public static int[] stepTable = {
			7, 8, 9, 10, 11, 12, 13, 14,
			16, 17, 19, 21, 23, 25, 28, 31,
			34, 37, 41, 45, 50, 55, 60, 66,
			73, 80, 88, 97, 107, 118, 130, 143,
			157, 173, 190, 209, 230, 253, 279, 307,
			337, 371, 408, 449, 494, 544, 598, 658,
			724, 796, 876, 963, 1060, 1166, 1282, 1411,
			1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
			3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
			7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
			15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794,
			32767
		};

		/**
		 * Only the low three bits matter: 0-3 lower the index by one, and 4-7 raise it by 2, 4, 6
		 * or 8.
		 */
		public static int[] indexTable = {
			-1, -1, -1, -1, 2, 4, 6, 8,
			-1, -1, -1, -1, 2, 4, 6, 8
		};

		public AdpcmDecoder(byte[] data, boolean looping) {
			this.input = data;
			this.looping = looping;
			reset();
		}

		public void reset() {
			// Needs at least two input bytes; decoding restarts right after the starting sample,
			// with the smallest step.
			inputPos = 2;
			predicted = (short)((input[0] & 0xFF) | ((input[1] & 0xFF) << 8));
			stepIndex = 0;
			step = stepTable[stepIndex];
		}

		public final int decodeNibble(int nibble) {
			// The magnitude is step/8 plus step/4, step/2 and step for bits 0, 1 and 2; for
			// example step 7 and nibble 5 give 0+1+7 = 8, then stepIndex 0+4 gives step 11.
			int diff = step >> 3;
			if ((nibble & 2) > 0) {
				diff += step >> 1;
			}
			if ((nibble & 1) > 0) {
				diff += step >> 2;
			}
			if ((nibble & 4) > 0) {
				diff += step;
			}
			if ((nibble & 8) > 0) {
				diff = -diff;
			}

			// Clamped to the signed 16-bit range, so writeSample's two bytes hold it exactly.
			predicted += diff;
			if (predicted < -32768) predicted = -32768; 
			if (predicted > 32767) predicted = 32767;

			stepIndex += indexTable[nibble];
			if (stepIndex > 88) stepIndex = 88;
			if (stepIndex < 0) stepIndex = 0;

			step = stepTable[stepIndex];
			return predicted;
		}

		public boolean hasMore() {
			return inputPos < input.length;
		}

		public void decode(byte[] output) {
			// output.length must be a multiple of 4, since each pass writes bytes i to i+3.
			for (int i = 0; i < output.length; i += 4) {
				int s1, s2;

				if (hasMore()) {
					int data = input[inputPos++];
					s1 = decodeNibble((data & 0xf0) >> 4);
					s2 = decodeNibble(data & 0x0f);
				} else {
					s1 = 0;
					s2 = 0;
					// With looping, one silent pair is written and reset rewinds, so the next pass
					// decodes the first data byte again; without looping the rest of the buffer
					// stays silent.
					if (looping) {
						reset();
					}
				}
				writeSample(output, i + 0, s1);
				writeSample(output, i + 2, s2);
			}
		}

		/**
		 * Little-endian; -2 is written as 0xFE, 0xFF.
		 */
		public final void writeSample(byte[] b, int offset, int value) {
			b[offset + 0] = (byte)(value & 0xFF);
			b[offset + 1] = (byte)((value & 0xFF00) >> 8);
		}
	}

	public static AdpcmSound create(int sampleRate, byte[] data, boolean looping) {
		// Only the two rates that PlaybackThread has tracks for are accepted.
		if (sampleRate != 44100 && sampleRate != 22050) {
			throw new RuntimeException("Don't support rate " + sampleRate);
		}
		AdpcmSound sound = new AdpcmSound(++nextId, sampleRate, data, looping);
		sounds.put(nextId, sound);
		return sound;
	}
	
	public AdpcmSound(int id, int sampleRate, byte[] data, boolean looping) {
		this.id = id;
		this.sampleRate = sampleRate;
		this.data = data;
		this.looping = looping;
	}

	public int getId() {
		return id;
	}
	
	public boolean isStopped() {
		return stopped;
	}

	public boolean isPlaying() {
		return refCount > 0;
	}
	
	/**
	 * Players are asked to finish with paused equal to stopped: those holding a sound that was
	 * never stopped drop it and become free.
	 */
	public static void dispose(AdpcmSound sound) {
		sound.silencePlayers();
		sounds.remove(sound.getId());
	}
	
	public void stop() {
		stopped = true;
		silencePlayers();
	}

	public void play() {
		// After stop, play reattaches to every player still holding this sound so they resume;
		// otherwise it takes one free player.
		boolean resume = stopped;
		stopped = false;
		for (int i = 0; i < players.length; i++) {
			PlaybackThread p = players[i];
			if (resume) {
				if (p.getSound() == this) {
					p.attach(this);
				}
			} else {
				// Only a player with no sound is free; a paused player still holds its sound.
				if (p.getSound() == null) {
					p.attach(this);
					break;
				}
			}
		}
	}
	
	public void silencePlayers() {
		for (int i = 0; i < players.length; i++) {
			PlaybackThread thread = players[i];
			if (thread.getSound() == this) {
				thread.setPaused(stopped);
			}
		}
	}
	
	public void setVolume(float volume) {
		for (int i = 0; i < players.length; i++) {
			PlaybackThread thread = players[i];
			if (thread.getSound() == this) {
				// Scales by 0.010001, so 100 becomes about 1.0; applied after the player's next
				// write.
				thread.setVolume(0.010001f * volume);
			}
		}
	}

	public static void stopAll() {
		for (int i = 0; i < players.length; i++) {
			players[i].stopThread();
		}
	}
}
