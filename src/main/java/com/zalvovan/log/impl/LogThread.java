package com.zalvovan.log.impl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The log kit's one worker thread: runs the tasks put to it, in order, off the caller's thread. */
class LogThread extends Thread {
    private static final LogThread instance = new LogThread();

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    private LogThread() {
        super("LogThread");
        setDaemon(true);
        start();
    }

    static LogThread getInstance() {
        return instance;
    }

    void put(Runnable task) {
        tasks.add(task);
    }

    @Override
    public void run() {
        while (true) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
