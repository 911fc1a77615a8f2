package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Test;

/**
 * The script interpreter: operands stay in step past a command GameScreen does not handle (22),
 * a value written back lands in the script's variable, a call made by a command's code starts
 * right after that command, and a wait resumes at the next update.
 */
public class RendererTest {
	private final StringBuffer log = new StringBuffer();
	private final Renderer vm = new Renderer();

	@Test
	public void runsCommandsInStep() throws IOException {
		vm.init(new Updatable() {
			public void executeCommand(int command, Renderer in) {
				log.append(command);
				if (command == 19) {
					log.append(':').append(in.readInt());
				} else if (command == 41) {
					in.readInt();
					in.readInt();
					// This goes to the command's destination, variable 0, which the later 19 reads
					// back as 99.
					in.writeInt(99);
				} else if (command == 21) {
					// The call made inside command 21 runs before the next command, which is why
					// 19:50 follows 21 in the log.
					vm.call(2, null, 0);
				}
				log.append(' ');
			}

			public int queryValue(int key) {
				return 0;
			}
		});
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		DataOutputStream f1 = new DataOutputStream(code);
		// Each operand is a tag byte, 0 for a literal, then an int. The interpreter must skip all
		// three of 22's operands even unread, or the next command would read out of step.
		cmd(f1, 22, 255, 3).writeInt(5); // three operands nobody reads
		f1.writeByte(0);
		f1.writeInt(6);
		f1.writeByte(0);
		f1.writeInt(7);
		cmd(f1, 19, 255, 1).writeInt(7);
		cmd(f1, 41, 0, 2).writeInt(1); // result into variable 0
		f1.writeByte(0);
		f1.writeInt(2);
		f1.write(new byte[] { Renderer.CMD, 21, (byte) 255, 0 });
		// Tag 1 reads a variable, here variable 0.
		f1.write(new byte[] { Renderer.CMD, 19, (byte) 255, 1, 1, 0 }); // variable 0
		f1.write(new byte[] { Renderer.WAIT, 0, 0, 0, 0, 1 });
		cmd(f1, 19, 255, 1).writeInt(8);
		f1.writeByte(Renderer.END);
		ByteArrayOutputStream code2 = new ByteArrayOutputStream();
		cmd(new DataOutputStream(code2), 19, 255, 1).writeInt(50);

		ByteArrayOutputStream res = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(res);
		out.writeShort(150);
		// Two scripts follow, each as its id, its byte length and its code.
		out.writeShort(2);
		out.writeShort(1);
		out.writeShort(code.size());
		code.writeTo(out);
		out.writeShort(2);
		out.writeShort(code2.size());
		code2.writeTo(out);
		vm.loadScript(res.toByteArray());

		vm.call(1, null, 0);
		assertEquals("a call outside a command waits for update or flush", "", log.toString());
		// flush runs the call that was queued outside a command.
		vm.flush();
		// 22 reads none of its three operands; 21's call runs before the next command
		assertEquals("22 19:7 41 21 19:50 19:99 ", log.toString());
		vm.update();
		assertEquals("the wait ends at the next update", "22 19:7 41 21 19:50 19:99 19:8 ", log.toString());
	}

	private static DataOutputStream cmd(DataOutputStream out, int command, int dest, int n) throws IOException {
		// The fifth byte is the first operand's tag, so callers write only its int next.
		out.write(new byte[] { Renderer.CMD, (byte) command, (byte) dest, (byte) n, 0 });
		return out;
	}
}
