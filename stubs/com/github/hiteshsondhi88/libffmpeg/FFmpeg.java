// Stand-in for the libffmpeg Android library: runs the machine's ffmpeg program (found on PATH)
// with the same arguments, one command at a time, and reports back on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String ffmpegPath;
    private boolean running;

    private FFmpeg() {
    }

    /**
     * The context is ignored here, unlike the library, which uses it to reach the app's files
     * where its ffmpeg binary is kept.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * In this stub, loadBinary never throws FFmpegNotSupportedException, unlike the library, which
     * throws it on a device whose CPU it has no binary for. Here, failure means only that no
     * ffmpeg was found on PATH.
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        final String path = findProgram();
        synchronized (this) {
            ffmpegPath = path;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
                if (path != null) {
                    handler.onSuccess();
                } else {
                    handler.onFailure();
                }
                handler.onFinish();
            }
        });
    }

    public void execute(String[] args, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        final String path;
        synchronized (this) {
            if (running) {
                throw new FFmpegCommandAlreadyRunningException("An ffmpeg command is already running");
            }
            if (ffmpegPath == null) {
                ffmpegPath = findProgram();
            }
            path = ffmpegPath;
            running = true;
        }
        final List<String> command = new ArrayList<>();
        command.add(path == null ? "ffmpeg" : path);
        for (String arg : args) {
            command.add(arg);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runCommand(command, handler);
            }
        }, "ffmpeg");
        thread.setDaemon(true);
        thread.start();
    }

    // Runs on the background thread. Each output line is delivered as it arrives; the result is
    // delivered once the process has ended.
    private void runCommand(List<String> command, final ExecuteBinaryResponseHandler handler) {
        final StringBuilder output = new StringBuilder();
        boolean success = false;
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.redirectErrorStream(true);
            builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
            Process process = builder.start();
            Reader reader = new InputStreamReader(process.getInputStream(), Charset.forName("UTF-8"));
            try {
                StringBuilder line = new StringBuilder();
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    output.append(buffer, 0, read);
                    for (int i = 0; i < read; i++) {
                        char c = buffer[i];
                        if (c == '\r' || c == '\n') {
                            postProgress(handler, line);
                            line.setLength(0);
                        } else {
                            line.append(c);
                        }
                    }
                }
                postProgress(handler, line);
            } finally {
                reader.close();
            }
            success = process.waitFor() == 0;
        } catch (IOException e) {
            output.append(e.toString());
        } catch (InterruptedException e) {
            output.append(e.toString());
            Thread.currentThread().interrupt();
        }
        final boolean succeeded = success;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the result is delivered, so a handler may start the next command.
                synchronized (FFmpeg.this) {
                    running = false;
                }
                if (succeeded) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
                handler.onFinish();
            }
        });
    }

    private void postProgress(final ExecuteBinaryResponseHandler handler, StringBuilder line) {
        if (line.length() == 0) {
            return;
        }
        final String text = line.toString();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onProgress(text);
            }
        });
    }

    // Returns the first executable file named ffmpeg in the directories of PATH, or null.
    private static String findProgram() {
        String pathVariable = System.getenv("PATH");
        if (pathVariable == null) {
            return null;
        }
        for (String dir : pathVariable.split(File.pathSeparator)) {
            if (dir.isEmpty()) {
                continue;
            }
            File file = new File(dir, "ffmpeg");
            if (file.isFile() && file.canExecute()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }
}
