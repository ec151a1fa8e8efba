/*
 * Loads a binary echo-sounder command template and turns command numbers into text paths.
 * read(DataInput) takes, in order, a separator byte, an assignment byte, counted primary and
 * secondary menu lists and counted command entries, and builds commandType_ so each command type
 * finds its entry. control joins the primary menu, an optional secondary menu and the label with
 * the separator, adding the assignment character and a formatted value when a buffer is given.
 * getTemplate keeps one shared template.
 */
package au.jalrara.marine.echo.data.echo;

import au.jalrara.marine.util.Config;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * EKTemplate is a template of commands for changing the echo-sounder state.
 */
public class EKTemplate {
	protected char separator_; // Separator
	protected char assignment_; // Assignment

	// Menu items
	protected EKMenu[] primary_;
	protected EKMenu[] secondary_;

	// Commands
	protected EKCommand[] ekCommand_;

	// Mapping from commands (enumeration) to ekCommand_ (array index)
	protected int[] commandType_;

	// Global template (allows caching from file)
	protected static EKTemplate template__;

	/**
	 * Return the default EchoView command template.
	 */
	public static EKTemplate getTemplate() {
		// The cache is filled lazily. If reading fails, the error is only printed and null is
		// returned, and template__ stays null, so the next call tries the file again.
		if (template__ == null) {
			try {
				// The directory comes from the echo.app_config property and the file name from
				// echo.ektemplate.
				template__ = read(new File(System.getProperty("echo.app_config"), System.getProperty("echo.ektemplate")));
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		return template__;
	}

	/**
	 * read echo-sounder command template from filename.
	 */
	public static EKTemplate read(String file) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		final EKTemplate retval = read(in);

		in.close();

		return retval;
	}

	/**
	 * read echo-sounder command template.
	 */
	public static EKTemplate read(File file) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		final EKTemplate retval = read(in);

		in.close();

		return retval;
	}

	/**
	 * read echo-sounder command template from DataInput.
	 */
	public static EKTemplate read(DataInput in) throws IOException {
		EKTemplate t = new EKTemplate();
		t.separator_ = (char) in.readByte();
		t.assignment_ = (char) in.readByte();

		/* Read menu strings */
		int numPrimaries = in.readShort();
		// Counts are signed 16-bit values, so a negative one is rejected before an array is sized
		// from it. Zero gives an empty list.
		if (numPrimaries < 0)
			throw new IOException("EKTemplate.read: negative primary menu count: " + numPrimaries);

		t.primary_ = new EKMenu[numPrimaries];

		for (int i = 0; i < numPrimaries; i++)
			t.primary_[i] = EKMenu.read(in);
		int numSecondaries = in.readShort();
		if (numSecondaries < 0)
			throw new IOException("EKTemplate.read: negative secondary menu count: " + numSecondaries);
		t.secondary_ = new EKMenu[numSecondaries];
		for (int i = 0; i < numSecondaries; i++)
			t.secondary_[i] = EKMenu.read(in);

		/* Read command entries */
		int numCommands = in.readShort();
		if (numCommands < 0)
			throw new IOException("EKTemplate.read: negative command count: " + numCommands);
		t.ekCommand_ = new EKCommand[numCommands];
		t.commandType_ = new int[numCommands];
		for (int i = 0; i < numCommands; i++) {
			t.ekCommand_[i] = EKCommand.read(in);
			int commandType = t.ekCommand_[i].getType();
			// commandType_ is indexed by command type, not by file order: type 7 read as the third
			// entry stores 2 at slot 7. Types outside 0 to numCommands-1 are only reported, and
			// slots that no entry claims keep 0, so they resolve to the first command.
			if (commandType >= 0 && commandType < numCommands)
				t.commandType_[commandType] = i;
			else {
				System.err.println("EKTemplate.read: CommandType out of range: " + commandType);
			}
		}

		return t;
	}

	/**
	 * Display an EKTemplate read from a file or the default template.
	 */
	public static void main(String[] arg) {
		Config.loadDefaults();

		EKTemplate t = null;
		// With no argument, or a first argument starting with '-', the cached default template is
		// used instead of a file.
		if (arg.length > 0 && !arg[0].startsWith("-")) {
			try {
				t = read(arg[0]);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				System.err.println("Usage: java au.jalrara.marine.echo.data.echo.EKTemplate [ templatefile | '-' [ commandno...]]");
				return;
			}
		} else {
			t = getTemplate();
		}

		if (arg.length > 1) {
			for (int i = 1; i < arg.length; i++) {
				int command = Integer.parseInt(arg[i]);
				System.out.println(command + ": " + t.request(command, null));
			}
		} else {
			for (int i = 0; i < t.primary_.length; i++)
				System.out.println("pmenu[" + i + "]=" + t.primary_[i]);
			for (int i = 0; i < t.secondary_.length; i++)
				System.out.println("smenu[" + i + "]=" + t.secondary_[i]);
			for (int i = 0; i < t.commandType_.length; i++) {
				System.out.println("commd[" + i + "]=" + t.request(i, null) + "   [" + t.ekCommand_[t.commandType_[i]].getFormatName() + "]");
				String[] enums = t.ekCommand_[t.commandType_[i]].getEnums();
				if (enums != null) {
					for (int j = 0; j < enums.length; j++)
						System.out.println("            enum[" + j + "]:" + enums[j]);
				}
			}
		}
	}

	/**
	 * Return a command request string.
	 */
	public String request(int command, short[] parameters) {
		return control(command, parameters, null);
	}

	/**
	 * Return a command string, with its value formatted from buffer if given.
	 */
	public String control(int command, short[] parameters, byte[] buffer) {
		StringBuffer retval = new StringBuffer().append(separator_);

		// An out-of-range command number, or a template whose commands were never read, gives
		// null.
		if (command < 0 || commandType_ == null || command >= commandType_.length)
			return null;

		EKCommand c = ekCommand_[commandType_[command]];
		int p = c.getPrimary();
		int s = c.getSecondary();

		if (p < 0 || p >= primary_.length) {
			retval.append("Menu no " + p + " out of range");
		} else {
			retval.append(primary_[p]);
		}
		// (short)0xFFFF is -1, which marks a command with no secondary menu. Primary "A", label
		// "L", separator '/' and assignment '=' give "/A/L=value", and with secondary "B" they
		// give "/A/B/L=value".
		if (s != (short) 0xFFFF) {
			retval.append(separator_);
			if (s < 0 || s >= secondary_.length) {
				retval.append("Menu no " + s + " out of range");
			} else {
				retval.append(secondary_[s]);
			}
		}
		retval.append(separator_);
		retval.append(c.getLabel());
		if (buffer != null) {
			retval.append(assignment_);
			retval.append(c.format(buffer));
		}

		return retval.toString();
	}
}
