/*
 * Panel that holds a NetRepeater and sets it up from properties under the given name prefix. The
 * input method, host, port, file, read delay, output port and log file are applied only when
 * present. The repeater starts only when the start property equals "true".
 */
package au.jalrara.marine.echo.live;

import au.jalrara.marine.dataview.AbstractDataLoader;
import au.jalrara.marine.echo.NetRepeater;

import java.awt.GridLayout;
import java.util.Properties;

public class NetRepeaterLoader extends AbstractDataLoader {
	
	protected NetRepeater repeater_;
	public NetRepeaterLoader() {
		tabName_ = "Network";
		tabTooltip_ = "data streams from the network (eg GPS)";
		repeater_ = new NetRepeater();
		setLayout(new GridLayout(0,1));
		add(repeater_);
	}
	
	public void initialise(Properties prop, String name) {
		super.initialise(prop, name);
				
		// input method codes: 1 = tcp, 0 = udp, 3 = file
		String input = prop.getProperty(name+".method");
		// Matching ignores case. Any other method value, including none, leaves the repeater's
		// current method unchanged.
		if ("tcp".equalsIgnoreCase(input))
			repeater_.setInMethod(1);
		if ("udp".equalsIgnoreCase(input))
			repeater_.setInMethod(0);
		if ("file".equalsIgnoreCase(input))
			repeater_.setInMethod(3);
		
		String host = prop.getProperty(name+".host");
		if (host != null) repeater_.setInHost(host);
			
		String port = prop.getProperty(name+".port");
		// The port, delay and outPort values go through Integer.parseInt, so a non-numeric value
		// throws NumberFormatException.
		if (port != null) repeater_.setInPort(Integer.parseInt(port));
		
		String file = prop.getProperty(name+".file");
		if (file != null) repeater_.setInFile(file);

		String delay = prop.getProperty(name+".delay");
		if (delay != null) repeater_.setDelay(Integer.parseInt(delay));

		String outPort = prop.getProperty(name+".outPort");		
		if (outPort != null) repeater_.setOutPort(Integer.parseInt(outPort));
		
		String logFile = prop.getProperty(name+".log");
		if (logFile != null) repeater_.setLogFile(logFile);
		
		String start = prop.getProperty(name+".start");
		// Unlike the method value, this check is case-sensitive, so "TRUE" does not start the
		// repeater.
		if ("true".equals(start)) {
			repeater_.start();
		}
	}
}
