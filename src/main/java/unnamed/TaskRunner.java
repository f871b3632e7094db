package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Scheduler service that owns a worker thread and dispatches background work as {@link Task} instances.
 * 
 */
public class TaskRunner implements Runnable {
	static TaskRunner instance;

	static TaskRunner backgroundInstance;

	static int idCounter;

	Hashtable tasks = new Hashtable();

	Thread worker;

	boolean stopped;

	MessageQueue queue = new MessageQueue();

	TaskRunner() {

	}

	/**
	 * Returns the main scheduler instance, creating it if needed.
	 * 
	 * @return the primary scheduler
	 */
	public static TaskRunner getInstance() {
		if (instance == null) {
			instance = new TaskRunner();
		}
		return instance;
	}

	/**
	 * Returns the background scheduler instance, creating it if needed.
	 * 
	 * @return the background scheduler
	 */
	public static TaskRunner getBackgroundInstance() {
		if (backgroundInstance == null) {
			backgroundInstance = new TaskRunner();
		}
		return backgroundInstance;
	}

	/**
	 * Registers a task with this scheduler and ensures the worker thread is running.
	 * 
	 * @param task
	 *            task to add
	 */
	public void addTask(Task task) {
		synchronized (tasks) {
			Integer key = new Integer(task.getId());
			tasks.put(key, task);
			queue.put(task);
			if (worker == null) {
				startWorker();
			}
		}
	}

	/**
	 * Removes a previously registered task from the scheduler.
	 * 
	 * @param task
	 *            task to remove
	 */
	public void removeTask(Task task) {
		synchronized (tasks) {
			Integer key = new Integer(task.getId());
			tasks.remove(key);
			queue.removeItem(task);
		}
	}

	/**
	 * Adds a task when no task with the same id already exists.
	 * 
	 * @param task
	 *            task to add
	 */
	public void addTaskIfAbsent(Task task) {
		synchronized (tasks) {
			Integer key = new Integer(task.getId());
			if (!tasks.containsKey(key)) {
				tasks.put(key, task);
			}
			queue.put(task);
			if (worker == null) {
				startWorker();
			}
		}
	}

	/**
	 * Finds the first scheduled task matching the given mode value.
	 * 
	 * @param type
	 *            mode value to match
	 * @return matching task or null
	 */
	public Task findTaskByType(byte type) {
		synchronized (tasks) {
			Enumeration taskList = tasks.elements();
			while (taskList.hasMoreElements()) {
				Task task = (Task) taskList.nextElement();
				if (task.mode == type) {
					return task;
				}
			}
			return null;
		}
	}

	/**
	 * Finds a task by its numeric id.
	 * 
	 * @param id
	 *            task id
	 * @return matching task or null
	 */
	public Task findTask(int id) {
		Task task = null;
		synchronized (tasks) {
			Integer key = new Integer(id);
			if (tasks.containsKey(key)) {
				task = (Task) tasks.get(key);
				return task;
			}
			return null;
		}
	}

	/**
	 * Delivers an object-backed event to the target task.
	 * 
	 * @param id
	 *            task id
	 * @param eventType
	 *            event type code
	 * @param value
	 *            event payload
	 */
	public void deliverResult(int id, int eventType, Object value) {
		Task task = findTask(id);
		if (task != null) {
			task.handleEvent(eventType, value);
		}
	}

	/**
	 * Delivers a string-backed event to the target task.
	 * 
	 * @param id
	 *            task id
	 * @param eventType
	 *            event type code
	 * @param value
	 *            event payload text
	 */
	public void deliverText(int id, int eventType, String value) {
		Task task = findTask(id);
		if (task != null) {
			task.dispatchString(eventType, value);
		}
	}

	/**
	 * Delivers a server response to the target task, translating XML errors when needed.
	 * 
	 * @param id
	 *            task id
	 * @param eventType
	 *            event type code
	 * @param element
	 *            response payload
	 */
	public void deliverResponse(int id, int eventType, Object element) {
		Task task = findTask(id);
		if (task == null) {
			return;
		}
		if (element instanceof XmlElement) {
			XmlElement xmlElement = (XmlElement) element;
			if (StanzaBuilder.getInstance().isError(xmlElement)) {
				int errorCode = StanzaBuilder.getInstance().parseErrorCode(xmlElement);
				task.dispatchString(errorCode, null);
				return;
			}
		}
		task.dispatchObject(eventType, element);
	}

	private void startWorker() {
		if (worker == null) {
			stopped = false;
			worker = new Thread(this);
			worker.start();
		}
	}

	/**
	 * Stops the worker thread and finalizes all active tasks.
	 */
	public void shutdown() {
		MailService.getInstance().stopSync();
		if (worker != null) {
			stopped = true;
			worker = null;
		}
		synchronized (tasks) {
			Enumeration taskList = tasks.elements();
			while (taskList.hasMoreElements()) {
				Task task = (Task) taskList.nextElement();
				task.finish();
			}
			queue.clear();
			tasks.clear();
		}
	}

	public void run() {		
        Task task = null;		
		while (!stopped) {
			task =(Task)queue.take();			
			if (task != null) {
				try {
					if (task.execute() == 0) {						
						if (task instanceof EmailTask) {							
							EmailTask mailTask = (EmailTask) task;                            							
							MailService.getInstance().getQueue().remove(mailTask);
						} else {							
							removeTask(task);
						}
					}
				} catch (Exception ex) {							
					if (task instanceof EmailTask) {						           				  				
						EmailTask mailTask = (EmailTask) task;											
						MailService.getInstance().getQueue().remove(mailTask);			
					} else {	
						removeTask(task);
					}
					ex.printStackTrace();
				}
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the next sequential identifier.
	 * 
	 * @return next sequence number
	 */
	public static int nextSequence() {
		return idCounter++;
	}
}
