/*
 * Concrete pool with four core threads, lowest-priority threads and an unbounded
 * LinkedBlockingQueue.
 */
package threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 默认线程池
 * 
 */
public class DefaultThreadPool extends AbsThreadPool {

	@Override
	protected int getCorePoolSize() {
		return 4;
	}

	@Override
	protected int getMaximumPoolSize() {
		return 100;
	}

	@Override
	protected long getKeepAliveTime() {
		return 200;
	}

	@Override
	protected TimeUnit getTimeUnit() {
		return TimeUnit.MILLISECONDS;
	}

	@Override
	protected BlockingQueue<Runnable> createQueue() {
		// This queue has no capacity limit, so tasks that arrive while all four core threads are
		// busy wait here instead of starting extra threads.
		return new LinkedBlockingQueue<Runnable>();
	}
	
	@Override
	protected ThreadFactory createThreadFactory() {
		return new NamedThreadFactory(Thread.MIN_PRIORITY);
	}

}
