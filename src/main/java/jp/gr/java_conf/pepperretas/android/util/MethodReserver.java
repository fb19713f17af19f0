package jp.gr.java_conf.pepperretas.android.util;

import java.util.ArrayList;

public class MethodReserver {
	/**
	 * Queue of methods reserved to be run later, in the order they were added.
	 * 
	 */
	ArrayList<Runnable> queue;
	public MethodReserver(){
		queue = new ArrayList<Runnable>();
	}
	public void enqueue(Runnable method){
		queue.add(method);
	}
	/**
	 * The runnable is removed before it runs, so one that enqueues more or calls runAll does not
	 * run again. An invalid index throws IndexOutOfBoundsException.
	 */
	public void runAt(int index){
		Runnable m = queue.get(index);
		queue.remove(index);
		m.run();
	}
	/**
	 * Keeps draining until empty, including runnables enqueued during the drain.
	 */
	public void runAll(){
		while(queue.size() > 0){
			runAt(0);
		}
	}
}
