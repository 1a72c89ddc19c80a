/*
 * Runs queued Runnables on four worker threads that share one queue, guarded by the queue's own
 * monitor. appendTask adds a task and wakes one waiting worker. Each worker takes the first task,
 * runs it outside the lock and waits while the queue is empty. stop clears pending tasks, then
 * flags, interrupts and joins every worker, so start must have run first.
 */
package adapter;

import core.ObjQueue;

public final class AdaTask {
    public static WorkerThread[] workers = new WorkerThread[4];
    public static ObjQueue taskQueue = new ObjQueue();

    public static class WorkerThread extends Thread {
        public boolean running;

        public void run() {
            while (running) {
                try {
                    Runnable rTask = null;
                    synchronized (AdaTask.getQueue()) {
                        if (AdaTask.getQueue().size() > 0) {
                            rTask = (Runnable) AdaTask.getQueue().removeFirst();
                        } else {
                            synchronized (AdaTask.getQueue()) {
                                AdaTask.getQueue().wait();
                            }
                            // After waking, the loop checks running and the queue again, because a
                            // wait can end without a task.
                            continue;
                        }
                    }

                    // Runs without the queue lock so other workers can dequeue meanwhile. An
                    // exception is printed and the worker goes on.
                    rTask.run();
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        }

        public WorkerThread() {
            // Requests a 256 KiB stack (0x40000) for each worker.
            super(null, null, "Task", 0x40000);

            running = true;
        }
    }

    public static ObjQueue getQueue() {
        return taskQueue;
    }

    public static void appendTask(Runnable task) {
        synchronized (taskQueue) {
            taskQueue.appendLast(task);
            taskQueue.notify();
        }
    }

    public static void start() {
        int i;

        System.out.println("AdaTask start");

        for (i = 0; i < workers.length; i++) {
            WorkerThread worker = new WorkerThread();
            worker.start();
            workers[i] = worker;
        }
    }

    /**
     * A task already running is not stopped; join waits for it to return.
     */
    public static void stop() {
        synchronized (taskQueue) {
            taskQueue.clear();
        }

        for (int i = 0; i < workers.length; i++) {
            WorkerThread worker = workers[i];
            worker.running = false;
            worker.interrupt();
            try {
                worker.join();
            } catch (Exception e) {
            }
        }
    }
}
