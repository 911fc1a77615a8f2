package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The script interpreter (GameScreen.interpreter). It keeps the functions of the script resources
 * (140-230) it was given, runs them as threads that can wait, and calls back its host
 * (GameScreen, through Updatable) for commands and values. While a command runs, the interpreter
 * is the command's operand stream: readInt gives the operands in order, writeInt hands a value
 * back to the script.
 *
 * A thread runs until it ends or waits. Nothing runs inside the code that asks for a call: a call
 * made while a script command runs (a command whose code calls back, for example an objective
 * that reaches a new state) starts right after that command returns; any other call or queue
 * starts at the next update or flush. update is one frame: the waiting threads that are due go
 * on, then the calls made since start.
 * The byte format is described in README (Scripts and objectives); tools/gen_scripts.py writes it.
 */
public final class Renderer {
	static final int END = 0, CMD = 1, SET = 2, JUMP = 3, IF = 4, WAIT = 5, CALL = 6, START = 7, RETURN = 8;
	static final int LOCALS = 16, GLOBALS = 32, NO_DEST = 255;
	/** Call depth of one thread, and the steps a thread may take in one go before it is made to wait a frame. */
	private static final int MAX_DEPTH = 16, MAX_STEPS = 10000;

	/** A function: its id, the resource that defined it and its code in that resource's bytes. */
	private static final class Function {
		int id, resource, start, end;
		byte[] code;
	}

	private static final class Frame {
		Function function;
		int pc;
		int dest = NO_DEST;
		final int[] locals = new int[LOCALS];
	}

	/** A running or waiting thread: its call stack and the frames it still waits. */
	private static final class Task {
		final Frame[] frames = new Frame[MAX_DEPTH];
		int depth;
		int sleep;
		boolean done;
	}

	/** A call waiting for the next update or flush. */
	private static final class Call {
		int function;
		int[] args;
	}

	private Updatable host;
	private final Hashtable functions = new Hashtable();
	private final Hashtable resources = new Hashtable();
	private final Vector threads = new Vector();
	private final Vector queued = new Vector();
	/** Threads started while a command ran; they run as soon as that command returns. */
	private final Vector deferred = new Vector();
	private final int[] globals = new int[GLOBALS];
	/** Commands running at the moment (a command can run another thread's command only after it returns). */
	private int running;
	private int[] operands = new int[0];
	private int operandIndex;
	private Frame resultFrame;
	private int resultDest = NO_DEST;

	public Renderer() {
	}

	/** The host whose executeCommand and queryValue the scripts use. */
	public void init(Object host) {
		this.host = (Updatable) host;
	}

	/** Ends every thread, running or waiting. */
	public void stop() {
		// Marking done matters: update runs from a copied list, so a thread removed here could
		// otherwise still run this frame.
		for (int i = 0; i < threads.size(); i++) {
			((Task) threads.elementAt(i)).done = true;
		}
		for (int i = 0; i < deferred.size(); i++) {
			((Task) deferred.elementAt(i)).done = true;
		}
		threads.removeAllElements();
		deferred.removeAllElements();
	}

	/** Drops the queued calls and clears the global variables. */
	public void reset() {
		queued.removeAllElements();
		for (int i = 0; i < GLOBALS; i++) {
			globals[i] = 0;
		}
	}

	/** Brings the operand stream back to idle: no command running, nothing to read. */
	public void sync() {
		running = 0;
		operands = new int[0];
		operandIndex = 0;
		resultFrame = null;
		resultDest = NO_DEST;
	}

	/** Ends every thread and drops the queued calls; the functions stay loaded. */
	public void clear() {
		stop();
		queued.removeAllElements();
	}

	/** One frame: the waiting threads that are due go on, then the queued calls start. */
	public void update() {
		if (threads.size() > 0) {
			// A snapshot: threads started during this pass join threads but do not count down
			// until the next update.
			Task[] now = new Task[threads.size()];
			threads.copyInto(now);
			for (int i = 0; i < now.length; i++) {
				Task t = now[i];
				// The count drops before the test: WAIT 3 goes on at the third update after, WAIT
				// 1 at the next.
				if (!t.done && --t.sleep <= 0) {
					runTask(t);
					runDeferred();
				}
			}
		}
		flush();
		for (int i = threads.size() - 1; i >= 0; i--) {
			if (((Task) threads.elementAt(i)).done) {
				threads.removeElementAt(i);
			}
		}
	}

	/** Starts the calls made so far now, in order, each until it ends or waits. */
	public void flush() {
		while (queued.size() > 0) {
			Call c = (Call) queued.elementAt(0);
			// Taken off before running, so calls queued by this run start later in this same loop.
			queued.removeElementAt(0);
			Task t = task(c.function, c.args);
			if (t != null) {
				threads.addElement(t);
				runTask(t);
				runDeferred();
			}
		}
	}

	/** Starts a function at the next update or flush, with args[0..count-1] as its first variables. */
	public void queue(int function, int[] args, int count) {
		Call c = new Call();
		c.function = function;
		c.args = copy(args, count);
		queued.addElement(c);
	}

	/**
	 * Starts a function with args[0..argc-1] as its first variables: right after the running
	 * command when a command's code made the call, otherwise at the next update or flush.
	 */
	public void call(int function, int[] args, int argc) {
		if (running > 0) {
			// A deferred call finds its function now; a queued one only when it starts.
			Task t = task(function, copy(args, argc));
			if (t != null) {
				deferred.addElement(t);
			}
			return;
		}
		queue(function, args, argc);
	}

	/** Takes in the functions of one script resource; a function id defined again replaces the old one. */
	public void loadScript(byte[] script) {
		if (script == null || script.length < 4) {
			return;
		}
		// Header: s16 resource id, u16 function count; each function then has s16 id, u16 code
		// length and the code.
		int resource = s16(script, 0);
		int count = u16(script, 2);
		int pos = 4;
		for (int i = 0; i < count && pos + 4 <= script.length; i++) {
			Function f = new Function();
			f.id = s16(script, pos);
			f.resource = resource;
			f.code = script;
			f.start = pos + 4;
			f.end = f.start + u16(script, pos + 2);
			// A function running past the bytes stops the loop; the ones before it stay loaded.
			if (f.end > script.length) {
				break;
			}
			// Threads already in a replaced function keep running its old code.
			functions.put(new Integer(f.id), f);
			pos = f.end;
		}
		resources.put(new Integer(resource), script);
	}

	/** Takes in script resource {@code resId} (see loadScript). */
	public void load(int resId) {
		loadScript(DataLoader.load(resId));
	}

	/** Drops the functions of script resource {@code resId} and ends the threads running in them. */
	public void free(int resId) {
		Vector gone = new Vector();
		for (Enumeration e = functions.elements(); e.hasMoreElements();) {
			Function f = (Function) e.nextElement();
			if (f.resource == resId) {
				gone.addElement(new Integer(f.id));
			}
		}
		for (int i = 0; i < gone.size(); i++) {
			functions.remove(gone.elementAt(i));
		}
		for (int i = 0; i < threads.size(); i++) {
			Task t = (Task) threads.elementAt(i);
			// Any frame in the freed resource ends the whole thread; it is only marked here and
			// removed at update or compact.
			for (int d = 0; d <= t.depth && !t.done; d++) {
				if (t.frames[d].function.resource == resId) {
					t.done = true;
				}
			}
		}
	}

	/** Lets go of the bytes of freed resources and of ended threads. */
	public void compact() {
		Vector unused = new Vector();
		for (Enumeration e = resources.keys(); e.hasMoreElements();) {
			unused.addElement(e.nextElement());
		}
		for (Enumeration e = functions.elements(); e.hasMoreElements();) {
			// Integer compares by value, so every resource a loaded function still uses is kept.
			unused.removeElement(new Integer(((Function) e.nextElement()).resource));
		}
		for (int i = 0; i < unused.size(); i++) {
			resources.remove(unused.elementAt(i));
		}
		for (int i = threads.size() - 1; i >= 0; i--) {
			if (((Task) threads.elementAt(i)).done) {
				threads.removeElementAt(i);
			}
		}
		threads.trimToSize();
		System.gc();
	}

	/** The running command's next operand; 0 once they are used up, or outside a command. */
	public int readInt() {
		return operandIndex < operands.length ? operands[operandIndex++] : 0;
	}

	/** Hands a value back to the script: it goes to the running command's result variable, if it names one. */
	public void writeInt(int value) {
		if (resultFrame != null) {
			store(resultFrame, resultDest, value);
		}
	}

	private static int[] copy(int[] args, int count) {
		// null or a negative count gives no args; a count past args.length pads with 0: copy({7},
		// 3) is {7, 0, 0}.
		if (args == null || count < 0) {
			count = 0;
		}
		int[] a = new int[count];
		if (count > 0) {
			System.arraycopy(args, 0, a, 0, Math.min(count, args.length));
		}
		return a;
	}

	/** A thread at the start of a function, or null when no such function is loaded (the call is dropped). */
	private Task task(int function, int[] args) {
		Function f = (Function) functions.get(new Integer(function));
		if (f == null) {
			return null;
		}
		Task t = new Task();
		Frame fr = new Frame();
		fr.function = f;
		fr.pc = f.start;
		for (int i = 0; i < LOCALS && i < args.length; i++) {
			fr.locals[i] = args[i];
		}
		t.frames[0] = fr;
		return t;
	}

	private void runDeferred() {
		// A thread deferred inside nested commands waits until the outermost command has returned.
		while (running == 0 && deferred.size() > 0) {
			Task t = (Task) deferred.elementAt(0);
			deferred.removeElementAt(0);
			if (!t.done) {
				threads.addElement(t);
				runTask(t);
			}
		}
	}

	/** Runs a thread until it ends or waits; code that reads past its function's end ends the thread. */
	private void runTask(Task t) {
		try {
			step(t);
		} catch (ArrayIndexOutOfBoundsException e) {
			t.done = true;
		}
	}

	private void step(Task t) {
		for (int steps = 0; !t.done; steps++) {
			// A loop without WAIT is paused for one frame after 10000 steps instead of holding up
			// the frame loop.
			if (steps >= MAX_STEPS) {
				t.sleep = 1;
				return;
			}
			Frame f = t.frames[t.depth];
			byte[] c = f.function.code;
			if (f.pc >= f.function.end) {
				leave(t, 0);
				continue;
			}
			int op = c[f.pc++] & 0xFF;
			switch (op) {
			case END:
				leave(t, 0);
				break;
			case CMD: {
				// CMD: u8 command, u8 result destination, u8 operand count, then the operands.
				int command = c[f.pc] & 0xFF;
				int dest = c[f.pc + 1] & 0xFF;
				int n = c[f.pc + 2] & 0xFF;
				f.pc += 3;
				int[] ops = new int[n];
				for (int i = 0; i < n; i++) {
					ops[i] = value(f);
				}
				command(command, ops, f, dest);
				// Threads the command started run before this thread's next instruction.
				runDeferred();
				break;
			}
			case SET: {
				// SET: u8 destination, u8 operation, two operands; an unknown operation stores the
				// first.
				int dest = c[f.pc++] & 0xFF;
				int how = c[f.pc++] & 0xFF;
				int a = value(f);
				int b = value(f);
				store(f, dest, calc(how, a, b));
				break;
			}
			case JUMP:
				// Jump targets are offsets from the function's first code byte, not from the jump.
				f.pc = f.function.start + s16(c, f.pc);
				break;
			case IF: {
				int how = c[f.pc++] & 0xFF;
				int a = value(f);
				int b = value(f);
				int target = s16(c, f.pc);
				f.pc += 2;
				if (holds(how, a, b)) {
					f.pc = f.function.start + target;
				}
				break;
			}
			case WAIT:
				// A wait of 0 or less still waits one frame.
				t.sleep = Math.max(1, value(f));
				return;
			case CALL:
			case START: {
				int id = s16(c, f.pc);
				f.pc += 2;
				int dest = op == CALL ? c[f.pc++] & 0xFF : NO_DEST;
				int n = c[f.pc++] & 0xFF;
				int[] args = new int[n];
				for (int i = 0; i < n; i++) {
					args[i] = value(f);
				}
				// The args are read even when the function is missing, so pc stays in step.
				Task callee = task(id, args);
				if (op == START) {
					// The new thread runs at once, until it ends or waits; then this one goes on.
					if (callee != null) {
						threads.addElement(callee);
						runTask(callee);
						runDeferred();
					}
					break;
				}
				// A call past 16 frames deep is not made; like a missing function it gives 0.
				if (callee == null || t.depth + 1 >= MAX_DEPTH) {
					store(f, dest, 0);
					break;
				}
				// Each frame holds one pending destination, used by leave and then reset.
				f.dest = dest;
				t.frames[++t.depth] = callee.frames[0];
				break;
			}
			case RETURN:
				leave(t, value(f));
				break;
			default:
				// Not an instruction: the thread ends rather than read on out of step.
				t.done = true;
				break;
			}
		}
	}

	/** Ends the top frame; its value goes to the caller's result variable. */
	private void leave(Task t, int value) {
		if (t.depth == 0) {
			t.done = true;
			return;
		}
		t.frames[t.depth--] = null;
		Frame caller = t.frames[t.depth];
		store(caller, caller.dest, value);
		caller.dest = NO_DEST;
	}

	private void command(int command, int[] ops, Frame f, int dest) {
		// Saved and restored so that a command run from inside another's executeCommand leaves the
		// outer command's operands and result target as they were.
		int[] savedOps = operands;
		int savedIndex = operandIndex;
		Frame savedFrame = resultFrame;
		int savedDest = resultDest;
		operands = ops;
		operandIndex = 0;
		resultFrame = f;
		resultDest = dest;
		running++;
		try {
			if (host != null) {
				host.executeCommand(command, this);
			}
		} catch (RuntimeException e) {
			// A command that fails (an actor id not in the area) is skipped; the operands are
			// already taken, so the script goes on in step.
			System.out.println("script " + f.function.id + " command " + command + ": " + e);
		} finally {
			running--;
			operands = savedOps;
			operandIndex = savedIndex;
			resultFrame = savedFrame;
			resultDest = savedDest;
		}
	}

	/** Operand: u8 kind, then 0 an s32 constant, 1 a local (u8), 2 a global (u8), 3 host value (u8 key). */
	private int value(Frame f) {
		byte[] c = f.function.code;
		int kind = c[f.pc++] & 0xFF;
		switch (kind) {
		case 0: {
			// s32 from s16 high and u16 low: bytes FF FF FF FE give -2.
			int v = s16(c, f.pc) << 16 | u16(c, f.pc + 2);
			f.pc += 4;
			return v;
		}
		case 1:
			// Indexes wrap: local byte 17 reads local 1, global byte 33 reads global 1.
			return f.locals[(c[f.pc++] & 0xFF) % LOCALS];
		case 2:
			return globals[(c[f.pc++] & 0xFF) % GLOBALS];
		case 3: {
			int key = c[f.pc++] & 0xFF;
			return host == null ? 0 : host.queryValue(key);
		}
		default:
			f.pc = f.function.end;
			return 0;
		}
	}

	/** Destination: 0-15 a local, 16-47 a global, 255 none. */
	private void store(Frame f, int dest, int v) {
		// dest comes from an unsigned byte, so 48-254, like 255, drop the value.
		if (dest < LOCALS) {
			f.locals[dest] = v;
		} else if (dest < LOCALS + GLOBALS) {
			globals[dest - LOCALS] = v;
		}
	}

	private static int calc(int how, int a, int b) {
		switch (how) {
		case 1:
			return a + b;
		case 2:
			return a - b;
		case 3:
			return a * b;
		case 4:
			// Division by zero gives 0; otherwise Java truncates toward zero, so -7 / 2 is -3.
			return b == 0 ? 0 : a / b;
		case 5:
			return b == 0 ? 0 : a % b;
		case 6:
			return a & b;
		case 7:
			return a | b;
		default:
			return a;
		}
	}

	private static boolean holds(int how, int a, int b) {
		switch (how) {
		case 0:
			return a == b;
		case 1:
			return a != b;
		case 2:
			return a < b;
		case 3:
			return a <= b;
		case 4:
			return a > b;
		case 5:
			return a >= b;
		case 6:
			return (a & b) != 0;
		case 7:
			return (a & b) == 0;
		default:
			return false;
		}
	}

	private static int s16(byte[] b, int at) {
		return (short) ((b[at] & 0xFF) << 8 | b[at + 1] & 0xFF);
	}

	private static int u16(byte[] b, int at) {
		return (b[at] & 0xFF) << 8 | b[at + 1] & 0xFF;
	}
}
