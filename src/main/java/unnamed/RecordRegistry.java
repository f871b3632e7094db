/*
 * Keeps a list of email tasks and feeds them to the shared TaskRunner. add schedules a task only
 * when the runner has none of its mode. remove unschedules a task and, if it was listed, schedules
 * the first unfinished task of the same mode still in the list.
 */
package unnamed;

import java.util.Vector;

public class RecordRegistry
{
	Vector items;

	private final MailService owner;

	public RecordRegistry(MailService owner)
	{
		this.owner = owner;
		this.items = new Vector();
	}

	public void clear()
	{
		this.items.removeAllElements();
	}

	public void add(EmailTask task)
	{
		// Locking the Vector keeps the listing and the scheduling in one step for add and remove.
		synchronized (this.items) {

			// 添加快照
			this.items.addElement(task);

			// 添加到调度表中去
			if (TaskRunner.getInstance().findTaskByType(task.mode) == null) {

				TaskRunner.getInstance().addTask(task);
			}
		}
	}

	public void remove(EmailTask task)
	{
		synchronized (this.items)
		{
			// 从调度表中移除
			TaskRunner.getInstance().removeTask(task);

			// 移除快照
			if (this.items.contains(task)) {

				this.items.removeElement(task);

				// 转移快照
				Task next = this.findFirstById(task.mode);
				if (next != null) {

					TaskRunner.getInstance().addTask(next);
				}
			}
		}
	}

	public void dispose(EmailTask task)
	{
		if (task != null)
		{
			// 结束任务
			task.finish();

			// 移除
			this.remove(task);
		}
	}

	private Task findFirstById(byte mode)
	{
		synchronized (this.items)
		{
			int i = 0;
			int count = this.items.size();
			for (; i < count; i++)
			{
				Task task = (EmailTask) this.items.elementAt(i);
				// Finished tasks are skipped, so only unfinished ones get scheduled in place of a
				// removed task.
				if (task.mode == mode && !task.isFinished()) {

					return task;
				}
			}

			return null;
		}
	}

	public EmailTask findById(byte mode)
	{
		synchronized (this.items)
		{
			for (int i = 0; i < this.items.size(); i++) {

				EmailTask cmp = (EmailTask) this.items.elementAt(i);
				if (cmp.mode == mode && !cmp.isFinished()) {

					return cmp;
				}
			}

			return null;
		}
	}
}
