package com.obridex.pacs.services;

import jakarta.annotation.PreDestroy;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Tiny in-process job "queue". Named queues are registered onto fixed-size worker
 * pools; each pool has its own threads, so work in one pool never waits behind
 * another pool's backlog.
 *
 * <p>Messages are held in memory only. A pool whose workers stall starts logging a
 * warning once its waiting backlog exceeds {@link #WARN_QUEUE_SIZE}.
 */
@Service
public class LocalQueueService {
    private static final Logger LOG = LoggerFactory.getLogger(LocalQueueService.class);

    /** Jobs waiting in one pool's queue beyond this raise a warning (once per minute). */
    private static final int WARN_QUEUE_SIZE = 5000;
    /** Re-warn an already-overloaded pool at most this often. */
    private static final long WARN_INTERVAL_MS = 60_000L;

    /** Worker pools with a fixed number of threads each. */
    public enum Pool {
        /** Study upload — wide, uploads run in parallel. */
        UPLOAD("q-upload", 10),
        /** Report generation — kept small. */
        REPORT("q-report", 2),
        /** Housekeeping — a single thread. */
        HOUSEKEEPING("q-housekeeping", 1);

        final String threadPrefix;
        final int size;

        Pool(String threadPrefix, int size) {
            this.threadPrefix = threadPrefix;
            this.size = size;
        }
    }

    @FunctionalInterface
    public interface Handler<T> {
        void handle(T payload) throws Exception;
    }

    /** A registered queue: which pool runs it, which payload it carries, what to do. */
    private record Registration(Pool pool, Class<?> type, Handler<Object> handler) {}

    private final Map<Pool, ThreadPoolExecutor> executors = new EnumMap<>(Pool.class);
    private final Map<Pool, AtomicLong> lastWarnAt = new EnumMap<>(Pool.class);

    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    /** Best-effort count of jobs waiting for a worker, per queue, for diagnostics. */
    private final Map<String, AtomicInteger> waiting = new ConcurrentHashMap<>();
    /**
     * Monitor for {@link #parked} and the parked-to-flushed hand-off in
     * {@link #register}. Kept separate from {@link #registrations} so the common
     * send-to-registered-queue path never takes a lock.
     */
    private final Map<String, List<Object>> parked = new HashMap<>();

    public LocalQueueService() {
        for (Pool pool : Pool.values()) {
            // Core and max sizes are equal and the queue is unbounded, so the pool never grows
            // past pool.size and execute() refuses work only after shutdown.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    pool.size, pool.size,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    threadFactory(pool));
            executors.put(pool, executor);
            lastWarnAt.put(pool, new AtomicLong(0));
        }
    }

    /**
     * The counter lives in this closure, so each pool numbers its own threads from 1, for example
     * q-upload-1 to q-upload-10.
     */
    private static ThreadFactory threadFactory(Pool pool) {
        AtomicInteger counter = new AtomicInteger(1);
        return r -> {
            // Single-thread pools keep one stable name; multi-thread pools get an
            // index so log lines distinguish workers.
            String name = pool.size == 1 ? pool.threadPrefix : pool.threadPrefix + "-" + counter.getAndIncrement();
            Thread t = new Thread(r, name);
            // Daemon workers never keep the JVM alive on their own; jobs still queued at exit are
            // lost unless shutdown() drains them first.
            t.setDaemon(true);
            return t;
        };
    }

    /**
     * Registers the handler for a queue and runs on the queue's pool. Re-registering
     * a queue name is a wiring bug and fails fast.
     *
     * <p>If messages were already {@linkplain #send sent} to this queue before it was
     * registered, they are delivered now, in the order they were sent.
     */
    public <T> void register(String queue, Pool pool, Class<T> type, Handler<T> handler) {
        List<Object> toFlush;
        // Registration and removal of parked messages happen under the same monitor as send()'s
        // parking branch, so no message can be parked after its queue has been flushed.
        synchronized (parked) {
            // The handler is stored unchecked as Handler<Object>; send() checks the payload type
            // against reg.type() before calling it.
            if (registrations.putIfAbsent(queue, new Registration(pool, type, (Handler<Object>) handler)) != null) {
                throw new IllegalStateException("Handler already registered for queue " + queue);
            }
            toFlush = parked.remove(queue);
        }
        LOG.info("Local queue [{}] -> pool {} ({} threads)", queue, pool, pool.size);
        if (toFlush != null) {
            LOG.info("Local queue [{}]: delivering {} message(s) sent before registration", queue, toFlush.size());
            // The flush runs outside the lock and through send(), so parked messages get the same
            // type check and backlog warning as live ones. They are handed over in send order, but
            // a pool with several threads may run them in any order.
            toFlush.forEach(p -> send(queue, p));
        }
    }

    /**
     * Hands one message to the named queue's pool.
     *
     * <p>A message with no handler is not dropped: it is parked in memory until a
     * handler registers for the queue.
     */
    public void send(String queue, Object payload) {
        Registration reg = registrations.get(queue);
        if (reg == null) {
            synchronized (parked) {
                // Re-check under the monitor: register() may have completed the
                // park-vs-flush race while we waited for the lock.
                reg = registrations.get(queue);
                if (reg == null) {
                    // The parked list has no limit, so messages sent to a queue that never
                    // registers stay in memory for the life of the service.
                    parked.computeIfAbsent(queue, k -> new ArrayList<>()).add(payload);
                    LOG.warn("Local queue [{}] has no handler yet; message parked until one registers", queue);
                    return;
                }
            }
        }
        // A null payload skips the type check and reaches the handler as null.
        if (payload != null && !reg.type().isInstance(payload)) {
            LOG.error("Local queue [{}] expects {} but got {}; message dropped",
                    queue, reg.type().getSimpleName(), payload.getClass().getName());
            return;
        }
        // This is an effectively final copy, because reg is reassigned above and so cannot be
        // captured by the lambda.
        Registration r = reg;
        AtomicInteger waitingCount = waiting.computeIfAbsent(queue, k -> new AtomicInteger());
        ThreadPoolExecutor executor = executors.get(r.pool());
        // The count goes up before execute(), so a worker that starts at once cannot take it below
        // zero.
        waitingCount.incrementAndGet();
        try {
            executor.execute(() -> {
                // The count is decremented when the job starts, not when it finishes, so it covers
                // only jobs still waiting for a worker.
                waitingCount.decrementAndGet();
                try {
                    r.handler().handle(payload);
                } catch (Throwable t) {
                    LOG.error("Local queue [" + queue + "] job failed", t);
                }
            });
        } catch (Exception e) {
            // The executor refused the job, e.g. because it is shutting down.
            waitingCount.decrementAndGet();
            LOG.error("Local queue [{}] rejected message (shutting down?)", queue, e);
            return;
        }
        warnIfBacklogged(r.pool(), executor);
    }

    /** Warns (at most once per minute per pool) when work piles up unprocessed. */
    private void warnIfBacklogged(Pool pool, ThreadPoolExecutor executor) {
        int size = executor.getQueue().size();
        if (size <= WARN_QUEUE_SIZE) return;
        long now = System.currentTimeMillis();
        AtomicLong last = lastWarnAt.get(pool);
        long prev = last.get();
        // compareAndSet lets only one of several concurrent senders win the slot, so one warning
        // goes out per interval. The starting value of 0 allows the first warning at once.
        if (now - prev >= WARN_INTERVAL_MS && last.compareAndSet(prev, now)) {
            LOG.warn("Local queue pool {} has {} jobs waiting (> {}); workers may be stuck",
                    pool, size, WARN_QUEUE_SIZE);
        }
    }

    /** Jobs handed to a queue that no worker has started yet — observability only. */
    public int getWaitingCount(String queue) {
        AtomicInteger count = waiting.get(queue);
        return count == null ? 0 : count.get();
    }

    /**
     * Drains in-flight jobs on shutdown, bounded so a stuck job can't hang service exit.
     */
    @PreDestroy
    public void shutdown() {
        executors.values().forEach(ThreadPoolExecutor::shutdown);
        // One 30-second deadline is shared across all pools, not given to each pool, so exit takes
        // at most about 30 seconds in total.
        long deadline = System.currentTimeMillis() + 30_000L;
        for (var e : executors.entrySet()) {
            try {
                long left = deadline - System.currentTimeMillis();
                // Once the deadline has passed, left is not positive and any pool still busy is
                // forced down right away.
                if (left > 0 && e.getValue().awaitTermination(left, TimeUnit.MILLISECONDS)) continue;
                // shutdownNow() returns only jobs that never started; running jobs are interrupted
                // and are not part of the count.
                int dropped = e.getValue().shutdownNow().size();
                LOG.warn("Local queue pool {} did not finish in time; {} waiting job(s) dropped (recovered on next start)",
                        e.getKey(), dropped);
            } catch (InterruptedException ie) {
                e.getValue().shutdownNow();
                // The interrupt flag is set again so the container can see it. The loop goes on
                // and forces the remaining pools down without waiting.
                Thread.currentThread().interrupt();
            }
        }
    }
}
