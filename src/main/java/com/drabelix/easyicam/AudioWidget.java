/*
 * A capture thread started by onStart builds the AudioTrack through init. It then calls loop
 * repeatedly until m_stopAudio is set. Each loop pass reconnects to port 8089 of
 * Utility.camera_address and reads 8000-byte PCM blocks. With stream_method 0 each block is
 * written to the track on that same thread; with 1 blocks go into the static chunkQueue and a
 * second thread drains it. onStop raises m_stopAudio, waits for both loop flags to drop, and only
 * then stops and releases the track. When vox is on, loop also updates m_audio_average and raises
 * m_vox_happened, which isVoxHapped reads and clears.
 */
package com.drabelix.easyicam;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Pulls a WAV stream over HTTP from the camera address, plays it through an AudioTrack and, when vox
 * is on, turns the samples into a running loudness average.
 */
public class AudioWidget {
    private static final int IMG_FLUFF_FACTOR = 1;
    private DataInputStream m_inputStream;
    private URL m_stream;
    private String m_appName;
    private String m_userpassEncoded;
    private Object m_docBase;
    private boolean m_isDefunct;
    private int m_retryCount;
    private int m_retryDelay;
    private boolean m_debug;
    private boolean m_end;
    private Object m_reporter;
    /**
     * True only while loop is inside its receive cycle; onStart clears it before each call to
     * loop, and onStop clears it to end the cycle.
     */
    private volatile boolean m_collecting;
    private AudioTrack track;
    private final int AUDIO_SAMPLE = 256;
    private int bufferSize = 16000;
    private int m_imgidx;
    private boolean m_next;
    private long m_startTime;
    private Context m_context;
    /**
     * Starts true so nothing runs before onStart; both worker threads poll it and leave their
     * loops once onStop sets it.
     */
    public volatile boolean m_stopAudio;
    private String m_url, m_uid;
    private int m_protocol;
    private boolean m_enable_vox;

    private boolean m_vox_happped = false;
    /**
     * Threshold compared against m_audio_average; a window average strictly above it raises
     * m_vox_happened.
     */
    private int m_vox_level = 2000;
    /**
     * 0 plays blocks directly on the capture thread; 1 hands them to chunkQueue for a separate
     * playback thread started in onStart.
     */
    private int stream_method = 0;

    /**
     * Running total of PCM bytes received; loop only ever adds to it, whether the block is played,
     * queued or muted.
     */
    public int m_byte_per_second = 0;

    /**
     * Starts muted, so blocks are still received and measured for vox but nothing reaches the
     * track until setMute(false).
     */
    private boolean m_mute = true;
    private volatile boolean m_vox_happened = false;
    private volatile boolean m_capture_loop = false;
    private volatile boolean m_play_loop = false;

    private int m_pre_audio_average = 0;
    /**
     * Mean peak-to-trough swing over the last full 256-entry window, in 16-bit sample units.
     */
    public int m_audio_average = 0;

    private short hdx_high[];
    private short hdx_low[];

    /**
     * Static, so every instance shares one queue and each constructor call replaces it.
     */
    private static Queue<byte[]> chunkQueue;
    private int m_sample_rate = 8000;

    public AudioWidget(Context context, String url, String uid, int protocol,
                       boolean enable_vox, int vox_level) {
        m_context = context;
        m_stopAudio = true;
        m_url = url;
        m_uid = uid;
        m_protocol = protocol;
        chunkQueue = new LinkedList<byte[]>();
        m_enable_vox = enable_vox;
        m_vox_level = vox_level;

        // Indices 128 to 383 map to signed values: hdx_low[i] is i - 256, so 128 gives -128 and
        // 383 gives 127, while hdx_high[i] is that value shifted left 8, from -32768 up to 32512;
        // indices below 128 stay zero.
        hdx_high = new short[384];
        hdx_low = new short[384];

        for (int i = 128; i <= 383; i++) {
            hdx_high[i] = (short) ((i - 128 - 128) << 8);
            hdx_low[i] = (short) (i - 128 - 128);
        }
    }

    public boolean isActive() {
        return m_collecting;
    }

    public void setVox(boolean enable_vox) {
        m_enable_vox = enable_vox;
    }

    public void setVoxLevel(int vox_level) {
        m_vox_level = vox_level;
    }

    public int getVoxLevel() {
        return m_vox_level;
    }

    public void setSampleRate(int sampleRate) {
        m_sample_rate = sampleRate;
    }

    /**
     * Read-and-clear, so each detection is reported once until loop raises the flag again.
     */
    public boolean isVoxHapped() {
        boolean vox_happened = m_vox_happened;
        m_vox_happened = false;

        return (vox_happened);
    }

    public void onStart() {
        m_stopAudio = false;
        final AudioWidget widget = this;

        new Thread() {
            public void run() {
                // Set before init, so an onStop arriving while the track is still being built
                // waits for this thread instead of returning.
                m_capture_loop = true;

                AudioWidget.this.init();

                while (!m_stopAudio) {
                    try {
                        // Reset before each pass; loop sets it true itself once streaming begins,
                        // and isActive reports it.
                        m_collecting = false;
                        playaudio(null, null, 0);
                        // Only protocol 0 streams over the socket; loop returns after an
                        // unexpected exception, and this while calls it again until m_stopAudio is
                        // set.
                        if (m_protocol == 0)
                            AudioWidget.this.loop(widget);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                m_capture_loop = false;
            }
        }.start();

        // The drain thread exists only for socket streaming with queued playback; with
        // stream_method at its initial 0 it is not started and m_play_loop stays false.
        if (m_protocol == 0 &&
                stream_method == 1) {
            new Thread() {
                public void run() {
                    m_play_loop = true;

                    while (!m_stopAudio) {
                        while (true) {
                            // Plays every queued block in arrival order, then goes back to polling
                            // until m_stopAudio is set.
                            byte[] chunk = chunkQueue.poll();
                            if (chunk == null)
                                break;
                            playaudio(null, chunk, chunk.length);
                        }
                    }

                    m_play_loop = false;
                }
            }.start();
        }
    }

    public void setMute(boolean mute) {
        m_mute = mute;
    }

    public void onStop() {
        // Does nothing unless a worker thread is still running, so a second onStop, or one before
        // onStart, leaves the track untouched.
        if (m_play_loop || m_capture_loop) {
            m_vox_happened = false;
            m_stopAudio = true;
            m_collecting = false;

            // Polls once a second until both threads have left their loops; the capture thread may
            // be blocked in a socket read for up to its 2000 ms timeout.
            while (m_play_loop || m_capture_loop) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Stopped and released only after the threads exit, so no thread writes to a released
            // track.
            track.stop();
            track.release();
        }
    }

    /**
     * The track is built here from m_sample_rate, so setSampleRate only takes effect if called
     * before onStart; onStop releases it.
     */
    public void init() {
        m_end = false;
        try {
            m_stream = new java.net.URL(m_url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            m_stream = null;
        }

        m_appName = "mjpegplayer";
        m_isDefunct = false;
        m_docBase = "";
        m_retryCount = 3;
        // Delay in milliseconds before loop reconnects after a socket error.
        m_retryDelay = 100;
        m_debug = false;

        // bufferSize is in bytes: 16000 bytes of 16-bit mono is 8000 samples, one second at the
        // default 8000 Hz.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, m_sample_rate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        track.play();
    }

    public void setURL(String url) {
        m_url = url;
        // Unlike init, a malformed URL here leaves the previous m_stream in place.
        try {
            m_stream = new java.net.URL(m_url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        m_next = true;
    }

    public void setUID(String uid) {
        m_uid = uid;
        m_next = true;
    }

    public void loop(AudioWidget self) throws IOException {
        short audioSample[] = new short[AUDIO_SAMPLE];
        try {

            Log.i("Audio", "Begining streaming");
            m_collecting = true;
            boolean got_audio = false;
            // m_stopAudio too: onStop may have cleared m_collecting just before it was set above.
            while (m_collecting && !m_stopAudio) {

                got_audio = false;
                try (Socket m_sock = new Socket()) {
                    // Both connect and read time out after 2000 ms. A timeout is an IOException,
                    // caught below, after which the socket, closed on the way out, is reopened.
                    m_sock.connect(new InetSocketAddress(Utility.camera_address, 8089), 2000);
                    m_sock.setSoTimeout(2000);
                    OutputStream out = m_sock.getOutputStream();
                    InputStream in = m_sock.getInputStream();
                    // HTTP/1.0 request for the audio action; the reply is read line by line below.
                    String cmd = String.format("GET /?action=audio HTTP/1.0\n\n");
                    out.write(cmd.getBytes());

                    m_inputStream = new DataInputStream(in);


                    // Skips response lines until one names the audio/wav type; a null line means
                    // the server closed the connection, leaving got_audio false so the socket is
                    // reopened.
                    while (!got_audio) {
                        String response = m_inputStream.readLine();
                        if (response == null)
                            break;
                        else if (response.contains("audio/wav")) {
                            // Consumes the next line, then the 44 bytes of a canonical WAV header,
                            // so the block reads below start on PCM data.
                            m_inputStream.readLine();
                            byte m_buf[] = new byte[44];
                            m_inputStream.read(m_buf, 0, 44);
                            got_audio = true;
                        }
                    }

                    while (got_audio && m_collecting) {

                        // A fresh array per block, because blocks placed in chunkQueue are still
                        // referenced after this pass. At the default 8000 Hz, 8000 bytes of 16-bit
                        // mono is half a second of audio.
                        byte m_buf[] = new byte[8000];
                        int get_byte = 0;
                        int already_read_byte = 0;

                        already_read_byte = m_inputStream.read(m_buf, already_read_byte,
                                8000);

                        // Keep reading until the buffer is full or the stream ends
                        if (already_read_byte < 0) {
                            // End of stream: leaves the block loop so the socket is closed and the
                            // outer while reconnects.
                            got_audio = false;
                            continue;
                        } else {
                            // A read of 0 bytes simply retries; a -1 stops filling and keeps the
                            // partial block.
                            while (already_read_byte < 8000 && get_byte >= 0) {
                                get_byte = m_inputStream.read(m_buf, already_read_byte,
                                        8000 - already_read_byte);
                                if (get_byte > 0)
                                    already_read_byte += get_byte;
                            }
                        }

                        // Finds turning points in the waveform: samples rise while bPositive and
                        // fall otherwise. Each change of direction records the peak or trough just
                        // left and stores the latest peak minus the latest trough, made positive,
                        // as one window entry; a peak of 100 and trough of -20 give 120.
                        if (m_enable_vox) {
                            boolean bPositive = true;
                            boolean gotSample = false;
                            short audio_max = 0;
                            short audio_min = 0;
                            short current_audio_max = 0;
                            short current_audio_min = 0;
                            short audio_data_piece = 0;
                            int j = 0;
                            for (int i = 0; i < already_read_byte; i += 2) {

                                // Little-endian 16-bit sample: bytes 0x34 then 0x12 give 0x1234,
                                // 4660; the high byte keeps its sign and the low byte is masked to
                                // 0..255.
                                audio_data_piece = (short) (m_buf[i + 1] << 8);
                                audio_data_piece = (short) ((m_buf[i] & 0xFF) + audio_data_piece);

                                // Both trackers start at 0, so a first sample at or below 0 counts
                                // as a turning point at once.
                                if (bPositive) {
                                    if (audio_data_piece > current_audio_max)
                                        current_audio_max = audio_data_piece;
                                    else {
                                        gotSample = true;
                                        audio_max = current_audio_max;
                                        current_audio_min = audio_data_piece;
                                        bPositive = false;
                                    }
                                } else {
                                    if (audio_data_piece < current_audio_min)
                                        current_audio_min = audio_data_piece;
                                    else {
                                        gotSample = true;
                                        audio_min = current_audio_min;
                                        current_audio_max = audio_data_piece;
                                        bPositive = true;
                                    }
                                }

                                if (gotSample) {
                                    // Indices 0 to 254 fill one per turning point; the 256th
                                    // turning point writes index 255 and closes the window, so an
                                    // average comes out every 256 turning points and j restarts at
                                    // 0.
                                    if (j >= AUDIO_SAMPLE - 1) {
                                        if (AUDIO_SAMPLE == 256) {
                                            short sample = (short) (audio_max - audio_min);
                                            if (sample > 0)
                                                audioSample[j] = sample;
                                            else
                                                audioSample[j] = (short) (sample * -1);

                                            // An int sum cannot overflow here: 256 entries of at
                                            // most 32767 total under 8.4 million.
                                            int audio_sum = 0;
                                            for (int k = 0; k <= AUDIO_SAMPLE - 1; k++) {
                                                audio_sum += audioSample[k];
                                            }

                                            m_audio_average = audio_sum / AUDIO_SAMPLE;
                                            m_pre_audio_average = m_audio_average;

                                            Log.i("AudioWidget", "audio_average = " + m_audio_average);

                                            j = 0;

                                            // Only set here and cleared by isVoxHapped or onStop,
                                            // so a loud window stays reported until read.
                                            if (m_audio_average > m_vox_level)
                                                m_vox_happened = true;
                                        }
                                    } else {

                                        short sample = (short) (audio_max - audio_min);
                                        if (sample > 0)
                                            audioSample[j] = sample;
                                        else
                                            audioSample[j] = (short) (sample * -1);

                                        j++;
                                    }

                                    gotSample = false;
                                    continue;
                                }
                            }
                        }

                        m_byte_per_second += already_read_byte;

                        // With stream_method 0 playback runs on this thread, so a slow track write
                        // delays the next socket read.
                        if (stream_method == 0)
                            playaudio(null, m_buf, already_read_byte);
                        else
                            chunkQueue.offer(m_buf);
                    }

                    in.close();
                    out.close();
                    m_inputStream.close();
                    m_sock.close();

                } catch (IOException e) {
                    // Covers connect and read timeouts and dropped connections: after m_retryDelay
                    // ms the outer while reconnects if still collecting.
                    Thread.sleep(m_retryDelay);
                }
            }
        } catch (Exception e) {
            // Any other exception, including an interrupt of the sleep above, ends this call after
            // a one-second pause; onStart's loop then calls loop again unless m_stopAudio is set.
            try {
                e.printStackTrace();
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
    }


    private void playaudio(String ctype, byte chunk[], int len) {
        // Writes the first len bytes of chunk to the track only when unmuted; muted audio is
        // dropped, not buffered.
        if (!m_mute)
            track.write(chunk, 0, len);

    }

}
