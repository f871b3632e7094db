/*
 * Runs one panel's fling as a repeating scheduled task: inertia, then snapping into bounds, then
 * detaching from the panel and unscheduling.
 */
package unnamed;

public class FlingTask implements TaskListener
{
	int phase;
	private final ScrollPanel owner;
	public FlingTask(ScrollPanel owner)
	{
		this.owner = owner;
	}

	public void start()
	{
		// Unschedules this task and rewinds to inertia so the next scheduling starts fresh.
		TaskScheduler.getInstance().cancel(this);
		this.phase = 0;
	}

	// phase 0: inertial scrolling, phase 1: snapping back into bounds, then stop
	public void onFinish()
	{
		switch(this.phase)
		{
			case 0:
				if(!ScrollPanel.stepFlingFor(this.owner))
					this.phase = 1;
				break;

			case 1:
				if(!ScrollPanel.snapToBoundsFor(this.owner))
					this.phase = 2;
				break;

			default:
				ScrollPanel.setFlingTask(this.owner, null);
				this.start();
				break;
		}
	}
}
