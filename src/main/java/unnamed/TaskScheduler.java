/*
 * Process-wide scheduler that is polled through runDueTasks. tasks and timings are parallel
 * vectors. Each SyncCursor keeps a one-shot delay in count, a repeat period in index (-1 means
 * none) and the last firing time. Due tasks are gathered under the tasks lock and notified through
 * onFinish after it is released, so callbacks can cancel or reschedule without disturbing the
 * scan. Scheduling never checks for duplicates.
 */
package unnamed;

import java.util.Vector;

public class TaskScheduler
{
	Vector tasks;
	Vector timings;
	Vector dueTasks;
	protected static TaskScheduler instance;

	protected TaskScheduler()
	{
		this.tasks = new Vector();
		this.timings = new Vector();
		this.dueTasks = new Vector();
	}

	public void runDueTasks()
	{
		synchronized(this.tasks)
		{
			// Scans backwards so that removals do not shift entries still to be visited.
			for(int i = this.tasks.size() - 1; i >= 0; i--)
			{
				TaskListener task = (TaskListener)this.tasks.elementAt(i);
				SyncCursor timing = (SyncCursor)this.timings.elementAt(i);
				long cur = System.currentTimeMillis();
				// neither a pending delay nor a repeat period left: drop the entry
				if(timing.count < 0 && timing.index < 0)
				{
					this.tasks.removeElementAt(i);
					this.timings.removeElementAt(i);
				}
				else
				if(timing.count >= 0)
				{
					if(cur - timing.timestamp > timing.count)
					{
						this.dueTasks.addElement(task);
						timing.count = -1;
						timing.timestamp = System.currentTimeMillis();
					}
				}
				else
				if(timing.index > 0 && cur - timing.timestamp > timing.index)
				{
					this.dueTasks.addElement(task);
					timing.timestamp = System.currentTimeMillis();
				}
			}

		}
		for(int i = 0; i < this.dueTasks.size(); i++)
		{
			((TaskListener)this.dueTasks.elementAt(i)).onFinish();
		}

		// Cleared only after every callback has run on the polling thread.
		this.dueTasks.removeAllElements();
	}

	/**
	 * Created on the first call.
	 */
	public static TaskScheduler getInstance()
	{
		if(TaskScheduler.instance == null)
		{
			TaskScheduler.instance = new TaskScheduler();
		}
		return TaskScheduler.instance;
	}

	public void scheduleOnce(TaskListener task, int delay)
	{
		synchronized(this.tasks)
		{
			SyncCursor timing = new SyncCursor(this);
			timing.count = delay;
			timing.index = -1;
			timing.timestamp = System.currentTimeMillis();
			this.timings.addElement(timing);
			this.tasks.addElement(task);
		}
	}

	public void scheduleRepeating(TaskListener task, int delay, int period)
	{
		synchronized(this.tasks)
		{
			SyncCursor timing = new SyncCursor(this);
			timing.count = delay;
			timing.index = period;
			timing.timestamp = System.currentTimeMillis();
			this.timings.addElement(timing);
			this.tasks.addElement(task);
		}
	}

	/**
	 * Restarts the clock, so the new delay counts from now; unknown tasks are ignored.
	 */
	public void setDelay(TaskListener task, int delay)
	{
		synchronized(this.tasks)
		{
			int index = this.tasks.indexOf(task);
			if(index >= 0)
			{
				SyncCursor timing = (SyncCursor)this.timings.elementAt(index);
				timing.timestamp = System.currentTimeMillis();
				timing.count = delay;
			}
		}
	}

	public void setRepeatInterval(TaskListener task, int period)
	{
		synchronized(this.tasks)
		{
			int index = this.tasks.indexOf(task);
			if(index >= 0)
			{
				SyncCursor timing = (SyncCursor)this.timings.elementAt(index);
				timing.index = period;
			}
		}
	}

	/**
	 * Removes only the first entry for the task.
	 */
	public void cancel(TaskListener task)
	{
		synchronized(this.tasks)
		{
			int index = this.tasks.indexOf(task);
			if(index >= 0)
			{
				this.timings.removeElementAt(index);
				this.tasks.removeElementAt(index);
			}
		}
	}

}
