/*
 * Builds and shows a modal Swing dialog with a single-selection list, an OK button and a Cancel
 * button. It returns the chosen string once the dialog has been hidden.
 */
package com.obrenor.base.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * 列表选择对话框：从若干值中选择一个
 */
public class ListDialog {

	/**
	 * 显示模态列表对话框，返回所选值；取消返回initialValue。无图形环境时直接返回initialValue。
	 * 
	 * @param frameComp
	 *            所属窗口组件
	 * @param locationComp
	 *            对话框相对定位的组件
	 * @param longValue
	 *            用于确定列表宽度的原型值，可为null
	 */
	public static String showDialog(Component frameComp, Component locationComp, String labelText, String title,
			String[] possibleValues, String initialValue, String longValue) {
		if (GraphicsEnvironment.isHeadless()) {
			return initialValue;
		}
		// The dialog is modal, so setVisible(true) below blocks until a button or the close box
		// hides it; only then is value[0] read.
		final JDialog dialog = new JDialog(JOptionPane.getFrameForComponent(frameComp), title, true);
		final JList<String> list = new JList<String>(possibleValues);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setSelectedValue(initialValue, true);
		if (longValue != null) {
			list.setPrototypeCellValue(longValue);
		}
		// A one-element array lets the anonymous listener set the result. It starts as
		// initialValue, so Cancel or closing the window returns that value.
		final String[] value = { initialValue };
		JButton setButton = new JButton("确定");
		setButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Pressing OK with nothing selected keeps initialValue, for example when
				// initialValue is not among possibleValues and so nothing was preselected.
				if (list.getSelectedValue() != null) {
					value[0] = list.getSelectedValue();
				}
				dialog.setVisible(false);
			}
		});
		JButton cancelButton = new JButton("取消");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(setButton);
		buttons.add(cancelButton);
		// Pressing Enter in the dialog triggers OK.
		dialog.getRootPane().setDefaultButton(setButton);
		dialog.getContentPane().add(new JLabel(labelText), BorderLayout.NORTH);
		dialog.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(locationComp);
		dialog.setVisible(true);
		// Releases the window's resources once the blocking call has returned.
		dialog.dispose();
		return value[0];
	}
}
