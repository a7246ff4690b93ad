/*
 * Holds at most one deferred call on a ClientSession: each schedule method stores its arguments
 * and sets the action code (1 delete, 2 save, 3 write, 4 close), and execute later performs that
 * call. Scheduling again before execute overwrites the pending call and its fields. After
 * dispatch, execute calls NetUtils.notifyAll on the context object, also when nothing was pending.
 */
package GardeZa;

class PendingOperation
	{
	private ClientSession target = null;
	private Object context = null;
	// 0 = idle
	private int action = 0;
	private int index = 0;
	private String name = "";
	private String value = "";
	private boolean flag = false;
	private long offset = 0;
	private long size = 0;
	private byte[] data = ProviderBase.EMPTY_BYTES;
	private String label = "";

	PendingOperation(ClientSession target,
			Object context)
		{
		this.target = target;
		this.context = context;
		}

	void execute()
		{
		final int current;

		// The code is cleared before dispatch, so isIdle is true while the call runs. If the call
		// throws, the operation stays cleared and the notify step is skipped.
		current = action;
		action = 0;

		switch(current)
			{
			case 1:
				target.delete(index);
				break;

			case 2:
				target.save(name, value, flag, offset,
						label);
				break;

			case 3:
				target.write(index, size, data);
				break;

			case 4:
				target.close(index);
				break;

			default:
				break;
			}
		NetUtils.notifyAll(context);
		}

	boolean isIdle()
		{ return(this.action == 0); }

	void scheduleDelete(int value)
		{
		this.index = value;
		this.action = 1;
		}

	void scheduleSave(String name,
			String value, boolean flag, long offset,
			String locale)
		{
		this.name = name;
		this.value = value;
		this.flag = flag;
		this.offset = offset;
		this.label = locale;
		this.action = 2;
		}

	void scheduleWrite(int value, long size,
			byte[] data)
		{
		this.index = value;
		this.size = size;
		this.data = data;
		this.action = 3;
		}

	void scheduleClose(int value)
		{
		this.index = value;
		this.action = 4;
		}
	}
