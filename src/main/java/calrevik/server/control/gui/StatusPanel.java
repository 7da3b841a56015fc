package calrevik.server.control.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import calrevik.server.control.ServerMonitor;
import calrevik.server.control.ServerStatusPanel;
import calrevik.widget.LoadGraph;

/**
 * GUI panel showing the server statistics (clients, queries, brokers, memory, results, wrappers, errors).
 */
public class StatusPanel extends ServerStatusPanel {

    /**
     * Each field assigned in initialize() is null until that method runs; the constructor creates
     * none of them.
     */
    public JPanel mainPanel;
    public JPanel statsPanel;
    public JLabel titleLabel;
    public JLabel clientsLabel;
    public LoadGraph graph;
    public JLabel clientsValue;
    public JLabel queriesLabel;
    public JLabel queriesValue;
    public JLabel copyrightLabel;
    public JLabel activeBrokersLabel;
    public JProgressBar activeBrokersBar;
    public JLabel pendingActionsLabel;
    public JProgressBar pendingActionsBar;
    public JLabel memoryUsageLabel;
    public JLabel memoryUsageValue;
    public JLabel resultsLabel;
    public JLabel resultsValue;
    public JLabel unusedLabel;
    public JLabel errorsLabel;
    public JProgressBar errorsBar;
    public JLabel wrappersLabel;
    public JProgressBar wrappersBar;
    public JLabel ellipsisLabel;

    /**
     * Only passes the monitor up; the component tree is built by initialize(), not here.
     */
    public StatusPanel(ServerMonitor monitor) {
        super (monitor);
    }

    /**
     * Order matters here. UIManager defaults are set before any component exists, so the new bars
     * and labels pick them up when their UI is installed. setConstraints is called for every
     * component before the layouts are installed, so the first layout pass already knows every
     * cell.
     */
    @Override
    public void initialize() {
        // These puts change application-wide UIManager defaults, not just this panel's, so menus,
        // progress bars and tooltips created later elsewhere get these colours too.
        // backgroundColor and headerColor are not declared in this class, so they are inherited.
        UIManager.put("Menu.background", backgroundColor);
        UIManager.put("MenuBar.background", backgroundColor);
        UIManager.put("MenuItem.background", backgroundColor);
        UIManager.put("ProgressBar.backgroundHighlight", Color.black);
        UIManager.put("ProgressBar.selectionBackground", Color.black);
        UIManager.put("ProgressBar.selectionForeground", headerColor);
        UIManager.put("ToolTip.background", headerColor);
        UIManager.put("ToolTip.foreground", Color.black);

        // Index 0 of every size and weight array is zero, so cell 0 stays empty and components
        // start at gridx/gridy 1. Row and column 1 carry weight 1, so mainPanel receives all space
        // beyond its 540 by 150 minimum.
        GridBagLayout gbcRoot = new GridBagLayout();
        gbcRoot.rowHeights = new int[]{0,150};
        gbcRoot.columnWidths = new int[]{0,540};
        gbcRoot.rowWeights = new double[]{0,1};
        gbcRoot.columnWeights = new double[]{0,1};

        GridBagLayout gbcMainPanel = new GridBagLayout();
        gbcMainPanel.rowHeights = new int[]{0,9,34,141};
        gbcMainPanel.columnWidths = new int[]{0,428,90};
        gbcMainPanel.rowWeights = new double[]{0,0,0,1};
        gbcMainPanel.columnWeights = new double[]{0,1,0};

        mainPanel = new JPanel();
        add(mainPanel);

        // Columns 1-2 hold the left label/value pairs and columns 4-5 the right ones; column 3 (60
        // wide) gets no component and acts as a gap. Extra width goes to columns 2, 3 and 5, and
        // extra height only to row 5, the ellipsis row.
        GridBagLayout gbcStatsPanel = new GridBagLayout();
        gbcStatsPanel.rowHeights = new int[]{0,30,30,30,30,20};
        gbcStatsPanel.columnWidths = new int[]{0,92,111,60,30,96};
        gbcStatsPanel.rowWeights = new double[]{0,0,0,0,0,1};
        gbcStatsPanel.columnWeights = new double[]{0,0,1,1,0,1};

        statsPanel = new JPanel();
        Border statsBorder = BorderFactory.createEtchedBorder();
        Border em = new EmptyBorder(5,5,5,5);
        // The etched line is the outer border and the 5-pixel empty border sits inside it, padding
        // the contents away from the line.
        statsPanel.setBorder(new CompoundBorder(statsBorder, em));

        mainPanel.add(statsPanel);

        titleLabel = new JLabel();
        titleLabel.setFont(new Font("Helvetica", Font.BOLD, 18));
        titleLabel.setText("askOnce by Northwind");
        mainPanel.add(titleLabel);

        clientsLabel = new JLabel();
        clientsLabel.setFont(new Font("Helvetica", Font.BOLD, 12));
        clientsLabel.setText("Clients:");
        statsPanel.add(clientsLabel);

        // The graph goes into mainPanel beside the title, not into statsPanel, although it is
        // created among the statistics components.
        graph = new LoadGraph();
        mainPanel.add(graph);

        clientsValue = new JLabel();
        clientsValue.setFont(new Font("Helvetica", Font.PLAIN, 12));
        clientsValue.setText("0");
        statsPanel.add(clientsValue);

        queriesLabel = new JLabel();
        queriesLabel.setFont(new Font("Helvetica", Font.BOLD, 12));
        queriesLabel.setText("Queries:");
        statsPanel.add(queriesLabel);

        queriesValue = new JLabel();
        queriesValue.setFont(new Font("Helvetica", Font.PLAIN, 12));
        queriesValue.setText("0");
        statsPanel.add(queriesValue);

        copyrightLabel = new JLabel();
        copyrightLabel.setFont(new Font("Helvetica", Font.PLAIN, 10));
        copyrightLabel.setText("Copyright (c) 1997-2000 Northwind. All Rights Reserved.");
        mainPanel.add(copyrightLabel);

        activeBrokersLabel = new JLabel();
        activeBrokersLabel.setFont(new Font("Helvetica", Font.BOLD, 12));
        activeBrokersLabel.setText("Active brokers:");
        statsPanel.add(activeBrokersLabel);

        // Uses JProgressBar's default 0 to 100 range; with setStringPainted the bar prints its
        // percent, so a value of 40 shows 40%.
        activeBrokersBar = new JProgressBar(JProgressBar.HORIZONTAL);
        activeBrokersBar.setStringPainted(true);
        statsPanel.add(activeBrokersBar);

        pendingActionsLabel = new JLabel();
        pendingActionsLabel.setFont(new Font("Helvetica", Font.BOLD, 12));
        pendingActionsLabel.setText("Pending actions:");
        statsPanel.add(pendingActionsLabel);

        // The range is 0 to 200, so the painted text is a percent of 200: a value of 50 shows 25%.
        pendingActionsBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 200);
        pendingActionsBar.setStringPainted(true);
        statsPanel.add(pendingActionsBar);

        memoryUsageLabel = new JLabel();
        memoryUsageLabel.setFont(new Font("Helvetica", Font.BOLD, 12));
        memoryUsageLabel.setText("Memory usage:");
        statsPanel.add(memoryUsageLabel);

        memoryUsageValue = new JLabel();
        memoryUsageValue.setFont(new Font("Helvetica", Font.PLAIN, 12));
        memoryUsageValue.setText("0");
        statsPanel.add(memoryUsageValue);

        resultsLabel = new JLabel();
        resultsLabel.setFont(new Font("Helvetica", Font.BOLD, 12));
        resultsLabel.setText("Results:");
        statsPanel.add(resultsLabel);

        resultsValue = new JLabel();
        resultsValue.setFont(new Font("Helvetica", Font.PLAIN, 12));
        resultsValue.setText("0");
        statsPanel.add(resultsValue);

        wrappersLabel = new JLabel();
        wrappersLabel.setFont(new Font("Helvetica", Font.BOLD, 12));
        wrappersLabel.setText("Wrappers:");
        statsPanel.add(wrappersLabel);

        wrappersBar = new JProgressBar(JProgressBar.HORIZONTAL);
        wrappersBar.setStringPainted(true);
        statsPanel.add(wrappersBar);

        errorsLabel = new JLabel();
        errorsLabel.setFont(new Font("Helvetica", Font.BOLD, 12));
        errorsLabel.setText("Errors:");
        statsPanel.add(errorsLabel);

        errorsBar = new JProgressBar(JProgressBar.HORIZONTAL);
        errorsBar.setStringPainted(true);
        statsPanel.add(errorsBar);

        ellipsisLabel = new JLabel();
        ellipsisLabel.setFont(new Font("Helvetica", Font.ITALIC, 12));
        ellipsisLabel.setText("...");
        statsPanel.add(ellipsisLabel);

        // One constraints object serves every component. This works because
        // GridBagLayout.setConstraints stores a clone, so changing c afterwards does not alter
        // cells already registered.
        GridBagConstraints c = new GridBagConstraints();

        // Clearing first keeps earlier settings from leaking: without it, the gridwidth of 2 set
        // for statsPanel below would also apply to titleLabel.
        resetConstraints(c);
        c.gridx = 1;
        c.gridy = 1;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        // mainPanel was added with plain add(), so its cell in the root layout comes only from
        // this registration.
        gbcRoot.setConstraints(mainPanel, c);

        resetConstraints(c);
        c.gridx = 1;
        c.gridy = 3;
        // Spanning columns 1 and 2 lets statsPanel run under both the title texts and the graph.
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        gbcMainPanel.setConstraints(statsPanel, c);

        resetConstraints(c);
        c.gridx = 1;
        c.gridy = 1;
        c.insets = new Insets(3, 0, 3, 0);
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        gbcMainPanel.setConstraints(titleLabel, c);

        resetConstraints(c);
        c.gridx = 1;
        c.gridy = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        gbcStatsPanel.setConstraints(clientsLabel, c);

        resetConstraints(c);
        c.gridx = 2;
        c.gridy = 1;
        c.gridheight = 2;
        c.insets = new Insets(10, 5, 10, 5);
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        gbcMainPanel.setConstraints(graph, c);

        resetConstraints(c);
        c.gridx = 2;
        c.gridy = 1;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        gbcStatsPanel.setConstraints(clientsValue, c);

        resetConstraints(c);
        c.gridx = 1;
        c.gridy = 2;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        gbcStatsPanel.setConstraints(queriesLabel, c);

        resetConstraints(c);
        c.gridx = 2;
        c.gridy = 2;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        gbcStatsPanel.setConstraints(queriesValue, c);

        resetConstraints(c);
        c.gridx = 1;
        c.gridy = 2;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        gbcMainPanel.setConstraints(copyrightLabel, c);

        resetConstraints(c);
        c.gridx = 1;
        c.gridy = 3;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        gbcStatsPanel.setConstraints(activeBrokersLabel, c);

        resetConstraints(c);
        c.gridx = 2;
        c.gridy = 3;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        // Only the bars get insets, which separates stacked bars from each other and from their
        // labels.
        c.insets = new Insets(5, 5, 5, 5);
        gbcStatsPanel.setConstraints(activeBrokersBar, c);

        resetConstraints(c);
        // Column 4, not 3, so the empty column 3 separates the left and right pairs.
        c.gridx = 4;
        c.gridy = 3;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        gbcStatsPanel.setConstraints(pendingActionsLabel, c);

        resetConstraints(c);
        c.gridx = 5;
        c.gridy = 3;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        gbcStatsPanel.setConstraints(pendingActionsBar, c);

        resetConstraints(c);
        c.gridx = 4;
        c.gridy = 1;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        gbcStatsPanel.setConstraints(memoryUsageLabel, c);

        resetConstraints(c);
        c.gridx = 5;
        c.gridy = 1;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        gbcStatsPanel.setConstraints(memoryUsageValue, c);

        resetConstraints(c);
        c.gridx = 4;
        c.gridy = 2;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        gbcStatsPanel.setConstraints(resultsLabel, c);

        resetConstraints(c);
        c.gridx = 5;
        c.gridy = 2;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        gbcStatsPanel.setConstraints(resultsValue, c);

        resetConstraints(c);
        c.gridx = 1;
        c.gridy = 4;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        gbcStatsPanel.setConstraints(wrappersLabel, c);

        resetConstraints(c);
        c.gridx = 2;
        c.gridy = 4;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        gbcStatsPanel.setConstraints(wrappersBar, c);

        resetConstraints(c);
        c.gridx = 4;
        c.gridy = 4;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.NONE;
        gbcStatsPanel.setConstraints(errorsLabel, c);

        resetConstraints(c);
        c.gridx = 5;
        c.gridy = 4;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);
        gbcStatsPanel.setConstraints(errorsBar, c);

        resetConstraints(c);
        c.gridx = 1;
        c.gridy = 5;
        // Spans all five used columns in row 5, which has the only nonzero row weight, so this row
        // absorbs extra height.
        c.gridwidth = 5;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        gbcStatsPanel.setConstraints(ellipsisLabel, c);

        // Layouts are installed only after all constraints are registered; until here mainPanel
        // and statsPanel used JPanel's default FlowLayout.
        mainPanel.setLayout(gbcMainPanel);
        statsPanel.setLayout(gbcStatsPanel);
        setLayout(gbcRoot);

        // Called last, so the superclass initialize() runs with every component and layout already
        // in place.
        super.initialize();
    }

    /**
     * Restores the values a fresh GridBagConstraints has. weightx and weighty are zeroed here and
     * never set by initialize(), so space is shared out only by the layouts' rowWeights and
     * columnWeights arrays.
     */
    private void resetConstraints(GridBagConstraints c) {
        c.gridx = GridBagConstraints.RELATIVE;
        c.gridy = GridBagConstraints.RELATIVE;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(0, 0, 0, 0);
        c.ipadx = 0;
        c.ipady = 0;
    }

}
