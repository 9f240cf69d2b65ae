/*
 * Stands in for the host data-exploration program's windows, which no registry serves.
 * A plain desktop window whose data frames show a dataset in a table and take typed commands
 * (load <path>, image, mono, color); an image frame holds a 2-D image display panel under a canvas tool bar.
 */
package mirage;

import edu.jhu.pha.sdss.mirage.twoD2.MirageImageDisplayPanel;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

public class MirageGraphics {

	/** Runs the job on the event thread and returns when it is done. */
	protected static void
	invokeAndWait(Runnable job) {
		if (EventQueue.isDispatchThread())
			job.run();
		else
			try {
				EventQueue.invokeAndWait(job);
			}
			catch (InvocationTargetException e) {
				throw new RuntimeException(e.getCause());
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
	}


	//--------------------------  ActivePanel  -----------------------------------------------


	/** A view of a data frame's entries that the frame keeps informed. */
	public interface ActivePanel {
		void colorDataEntry(Vector entry);
		void highlightDataEntry(Vector entry);
		void clearColors();
		void clearHightlights();
		void changeToMonochrome();
		void changeToColor();
		void alternateVariables(int mode, int row, int col, int idxCell, int nCells);
	}


	//--------------------------  MirageWindow  -----------------------------------------------


	public class MirageWindow extends JFrame {
		protected JDesktopPane _desktop = new JDesktopPane();
		protected int _numFrames;

		/** Only the version is used here; it goes into the title. */
		public
		MirageWindow(String logFile, String version, String prompt, String dir, Properties properties, Vector args) {
			super("Mirage " + version);
			setContentPane(_desktop);
			JMenu consoleMenu = new JMenu("Console");
			consoleMenu.add(new AbstractAction("New Frame") {
				public void actionPerformed(ActionEvent e) {
					createFrame("", "");
				}
			});
			setJMenuBar(new JMenuBar());
			getJMenuBar().add(consoleMenu);
			setDefaultCloseOperation(EXIT_ON_CLOSE);
			setSize(900, 700);
			createFrame("Console", "");
		}

		/** A new empty data frame on the desktop, showing the message. */
		public DataFrame
		createFrame(final String title, final String message) {
			final DataFrame[] result = new DataFrame[1];
			invokeAndWait(new Runnable() {
				public void run() {
					result[0] = new DataFrame(_desktop, title, message);
					result[0].setLocation(25 * (_numFrames % 10), 25 * (_numFrames % 10));
					_numFrames++;
					_desktop.add(result[0]);
					result[0].setVisible(true);
				}
			});
			return result[0];
		}
	}


	//--------------------------  DataFrame  -----------------------------------------------


	/** A dataset in a table, a command field and a message line. */
	public static class DataFrame extends JInternalFrame {
		public Interp interp = new Interp();

		protected JDesktopPane _desktop;
		protected MirageData.Dataset _dataset = new MirageData.Dataset();
		/** The ActivePanels showing this frame's dataset. */
		protected Vector _panels = new Vector();
		protected AbstractTableModel _model;
		protected JTable _table;
		protected JTextField _command = new JTextField();
		protected JLabel _message;

		public
		DataFrame(JDesktopPane desktop, String title, String message) {
			super(title, true, true, true, true);
			_desktop = desktop;
			_message = new JLabel(message + " ");
			_model = new AbstractTableModel() {
				public int getRowCount() {
					return _dataset.entryVec.size();
				}
				public int getColumnCount() {
					return _dataset.format.varName.length;
				}
				public String getColumnName(int col) {
					return _dataset.format.varName[col];
				}
				public Object getValueAt(int row, int col) {
					return ((MirageData.Entry)_dataset.entryVec.get(row))._values[col];
				}
			};
			_table = new JTable(_model);
			_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if (!e.getValueIsAdjusting())
						highlightSelection();
				}
			});
			_command.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					interp.parseLine(_command.getText());
					_command.setText("");
				}
			});
			JPanel south = new JPanel(new GridLayout(2, 1));
			south.add(_command);
			south.add(_message);
			getContentPane().add(new JScrollPane(_table), BorderLayout.CENTER);
			getContentPane().add(south, BorderLayout.SOUTH);
			setSize(450, 300);
		}


		/** Reads the commands typed in the frame, in the calling thread. */
		public class Interp {
			public void
			parseLine(String line) {
				String command = line.trim(), argument = "";
				int space = command.indexOf(' ');
				if (space > 0) {
					argument = command.substring(space + 1).trim();
					command = command.substring(0, space);
				}
				if (command.equals("load"))
					load(argument);
				else if (command.equals("image"))
					openImage();
				else if (command.equals("mono") || command.equals("color"))
					changeMode(command.equals("mono"));
				else if (command.length() > 0)
					showMessage("Unknown command: " + command);
			}
		}


		protected void
		load(final String path) {
			try {
				final MirageData.Dataset read = MirageData.Dataset.read(new File(path));
				invokeAndWait(new Runnable() {
					public void run() {
						_dataset.format = read.format;
						_dataset.fieldType = read.fieldType;
						_dataset.entryVec = read.entryVec;
						_model.fireTableStructureChanged();
						setTitle(new File(path).getName());
						_message.setText("Loaded " + read.entryVec.size() + " entries from " + path);
					}
				});
			}
			catch (IOException e) {
				showMessage("Cannot load " + path + ": " + e.getMessage());
			}
		}


		protected void
		openImage() {
			invokeAndWait(new Runnable() {
				public void run() {
					CanvasToolBar toolBar = new CanvasToolBar(DataFrame.this);
					final MirageImageDisplayPanel panel = new MirageImageDisplayPanel(toolBar, _dataset, 500, 500);
					JInternalFrame frame = new JInternalFrame("Image: " + getTitle(), true, true, true, true);
					frame.getContentPane().add(toolBar, BorderLayout.NORTH);
					frame.getContentPane().add(panel, BorderLayout.CENTER);
					frame.addInternalFrameListener(new InternalFrameAdapter() {
						public void internalFrameClosed(InternalFrameEvent e) {
							_panels.remove(panel);
							panel.setVisible(false);
						}
					});
					_panels.add(panel);
					frame.setSize(550, 550);
					frame.setLocation(getX() + 40, getY() + 40);
					_desktop.add(frame);
					frame.setVisible(true);
					frame.toFront();
				}
			});
		}


		protected void
		changeMode(final boolean monochrome) {
			invokeAndWait(new Runnable() {
				public void run() {
					for (int i=0; i<_panels.size(); i++)
						if (monochrome)
							((ActivePanel)_panels.get(i)).changeToMonochrome();
						else
							((ActivePanel)_panels.get(i)).changeToColor();
				}
			});
		}


		protected void
		showMessage(final String text) {
			invokeAndWait(new Runnable() {
				public void run() {
					_message.setText(text);
				}
			});
		}


		/** Tells the panels to highlight the selected rows' entries. */
		protected void
		highlightSelection() {
			Vector selected = new Vector();
			int[] rows = _table.getSelectedRows();
			for (int i=0; i<rows.length; i++)
				selected.add(_dataset.entryVec.get(rows[i]));
			for (int i=0; i<_panels.size(); i++) {
				ActivePanel panel = (ActivePanel)_panels.get(i);
				panel.clearHightlights();
				panel.highlightDataEntry(selected);
			}
		}


		/** Selects the rows of the entries. */
		protected void
		selectEntries(Vector entries) {
			ListSelectionModel selection = _table.getSelectionModel();
			selection.setValueIsAdjusting(true);
			selection.clearSelection();
			for (int i=0; i<entries.size(); i++) {
				int row = _dataset.entryVec.indexOf(entries.get(i));
				if (row >= 0)
					selection.addSelectionInterval(row, row);
			}
			selection.setValueIsAdjusting(false);
		}
	}


	//--------------------------  CanvasToolBar  -----------------------------------------------


	/** The tool buttons over an image panel; a "Selected" change from the panel selects rows in the frame. */
	public static class CanvasToolBar extends JToolBar implements PropertyChangeListener {
		JButton _enlargeButton = new JButton("Zoom In");
		JButton _reduceButton = new JButton("Zoom Out");
		JButton _boxButton = new JButton("Box");
		protected DataFrame _frame;

		public
		CanvasToolBar(DataFrame frame) {
			_frame = frame;
			add(_enlargeButton);
			add(_reduceButton);
			add(_boxButton);
		}

		public void
		propertyChange(PropertyChangeEvent e) {
			if ("Selected".equals(e.getPropertyName()) && e.getNewValue() instanceof Vector)
				_frame.selectEntries((Vector)e.getNewValue());
		}
	}
}
