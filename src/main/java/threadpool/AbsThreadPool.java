/*
 * Base thread pool that creates its ThreadPoolExecutor lazily from the sizes, queue and thread
 * factory that subclasses supply. execute wraps the task, then, under the pool's lock, makes sure
 * an executor exists, lets the trimmer prune the queue, and submits the task. shutdown drops the
 * executor and queue so that the next execute builds fresh ones, while destroy ends the pool for
 * good. Each pool joins a static list when constructed, so shutdownAll can stop them together.
 */
package threadpool;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池抽象类，AbsThreadPool
 * 1.构造函数：创建当前对象，并且把当前对象添加到对象集合中，用于管理。
 * 2.ensureExecutor:创建或判断线程池执行器是否可用。
 * 3.execute：执行线程，包含以下的几个步骤
 * 	第一步：通过wrapRunnable接口方法封装runnable实现调用者自己的行为。并判断是否可用。
 * 	第二步：ensureExecutor()方法确保线程池可用。
 * 	第三步：trimQueue()任务队列处理。
 * 	第四步：executor.execute(wrapped)执行经过封装的线程任务。
 * 4.trimQueue：根据返回的是否清理队列标志判断是否清理队列。
 * 5.shutdown：停止线程池，并把执行器，队列清空。
 * 6.destroy: 销毁线程池，同时把对象从对象集合中删除，同时回调线程池销毁方法。
 * 7.instances里面包含了所有的线程池对象，shutdownAll方法关闭其中的线程池。
 * 8.abstract方法，调用者接口，让用户自己来配置线程池的相关参数。
 * 9.实现Thread Factory接口，用于创建用户自己需要的线程。
 *  
 *
 */
public abstract class AbsThreadPool {

	/**
	 * 线程的执行器
	 */
	protected ThreadPoolExecutor executor;

	/**
	 * 任务队列
	 */
	protected BlockingQueue<Runnable> workQueue;

	/**
	 * 队列清理判断
	 */
	private QueueTrimmer queueTrimmer;

	/**
	 * 全局保存所有线程池
	 */
	private static ArrayList<AbsThreadPool> instances = new ArrayList<AbsThreadPool>();
	
	/**
	 * 是否已回收
	 */
	private boolean destroyed;

	/**
	 * 初始化
	 */
	public AbsThreadPool() {
		// Uses the class lock, the same monitor as the static synchronized shutdownAll, so the
		// list cannot change while it is being walked.
		synchronized (AbsThreadPool.class) {
			instances.add(this);
		}
		destroyed = false;
	}
	
	protected ThreadFactory createThreadFactory() {
        return new NamedThreadFactory();
	}

	/**
	 * 确保可以取得执行器
	 * 创建或判断线程池执行器是否可用。
	 * @return
	 */
	private boolean ensureExecutor() {
		// After destroy no executor is made again, and execute drops the task without notice.
		if (destroyed) {
			return false;
		}
		// A new queue is made only when there is no executor; after shutdown both are null, so the
		// pool restarts with an empty queue.
		if (executor == null) {
			workQueue = createQueue();
		}		
		if (executor != null && !executor.isShutdown()) {
			return true;
		}
		queueTrimmer = createTrimmer();
		executor = new ThreadPoolExecutor(getCorePoolSize(),
				getMaximumPoolSize(), getKeepAliveTime(), getTimeUnit(),
				workQueue, createThreadFactory());
		
		return true;
	}

	public final void execute(Runnable r) {
		if (r == null) {
			return;
		}
			
		// A subclass can drop a task by returning null here.
		Runnable wrapped = wrapRunnable(r);
		if(wrapped == null){
			return;
		}
		synchronized (this) {
			if (ensureExecutor()) {
				trimQueue();
				executor.execute(wrapped);
			}
		}
	}
	
	/**
	 * 包装Runnable
	 * @param r
	 * @return
	 */
	protected Runnable wrapRunnable(Runnable r) {
		return r;
	}

	/**
	 * 清理任务队列
	 */
	protected void trimQueue() {
		if (queueTrimmer == null) {
			return;
		}
		//根据返回的是否清理队列标志判断是否清理队列
		BlockingQueue<Runnable> q = executor.getQueue();
		// Each true answer removes one task from the queue head; the loop ends only when
		// shouldTrim returns false.
		while (queueTrimmer.shouldTrim(q)) {
			q.poll();
		}
	}

	public final void shutdown() {
		synchronized (this) {
			if (executor != null && !executor.isShutdown()) {
				// The executor lets running tasks finish, and clearing workQueue, which is the
				// executor's own queue, discards the tasks still waiting.
				executor.shutdown();
				if(workQueue != null){
					workQueue.clear();					
					workQueue = null;
				}
				executor = null;
				queueTrimmer = null;
			}
		}
	}

	/**
	 * 回收线程池
	 */
	public final void destroy(){
		synchronized(this){
			synchronized(this){
				// The destroyed flag makes shutdown and onDestroy run at most once, even if
				// destroy is called again.
				if(!destroyed){
					shutdown();
					destroyed = true;
					onDestroy();
				}
			}
		}
		synchronized (AbsThreadPool.class) {
			instances.remove(this);
		}
	}

	/**
	 * 线程池销毁时的回调
	 */
	protected void onDestroy() {
	}
	
	/**
	 * 关闭全部线程时是否关闭此线程池，默认是
	 * @return
	 */
	protected boolean isReusable() {
		// Returning false keeps this pool running through shutdownAll.
		return true;
	}
	
	/**
	 * 关闭全部线程
	 */
	public static synchronized void shutdownAll(){
		for(AbsThreadPool threadPool : instances){
			if(threadPool.isReusable()){
				threadPool.shutdown();
			}
		}
	}


	/**
	 * 核心线程池大小
	 * 
	 * @return
	 */
	abstract protected int getCorePoolSize();

	/**
	 * 最大线程池大小
	 * 
	 * @return
	 */
	abstract protected int getMaximumPoolSize();

	/**
	 * 活着时间
	 * 
	 * @return
	 */
	abstract protected long getKeepAliveTime();

	/**
	 * 线程存活时间的时间单位
	 * 
	 * @return
	 */
	abstract protected TimeUnit getTimeUnit();
	        
	/**
	 * 等待队列
	 * 
	 * @return
	 */
	abstract protected BlockingQueue<Runnable> createQueue();
	
	protected QueueTrimmer createTrimmer() {
		return null;
	}


	/**
	 * 队列清理判断
	 */
	public interface QueueTrimmer {

		public boolean shouldTrim(BlockingQueue<Runnable> q);
	}
	
	
	
	/**
	 * 
	 * 获取线程工厂
	 * The default thread factory
	 * 
	 *
	 */
	public static class NamedThreadFactory implements ThreadFactory {

		private int priority;
		
		/**
		 * This counter is shared by all factories, and each new executor gets a new factory, so a
		 * pool rebuilt after shutdown gets a new number. For example, the second factory's third
		 * thread is named "AbsThreadPool - 2 - thread - 3".
		 */
		private static final AtomicInteger poolNumber = new AtomicInteger(1);
		private final ThreadGroup group;
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		private final String namePrefix;
		
		/**
		 * 默认优先级为NORM_PRIORITY（5）
		 */
		NamedThreadFactory(){
			this(Thread.NORM_PRIORITY);
		}
		
		/**
		 * 设置线程优先级
		 * @param priority
		 */
		NamedThreadFactory(int priority) {
			
			this.priority = priority;
			
			SecurityManager s = System.getSecurityManager();
	        group = (s != null)? s.getThreadGroup() :
	        										Thread.currentThread().getThreadGroup();
	        namePrefix = "AbsThreadPool" + " - " +
	                      poolNumber.getAndIncrement() +
	                     " - thread" + " - ";
		}

		public Thread newThread(Runnable r) {
			Thread t = new Thread(group, r,
                    namePrefix + threadNumber.getAndIncrement(),
                    0);
			// Threads are made non-daemon and given this factory's priority, whatever the settings
			// of the creating thread.
			if (t.isDaemon())
				t.setDaemon(false);
			t.setPriority(priority);
			return t;
		}
	}
}
