package com.fenvavio.redstate;

import com.fenvavio.redstate.SmSpecification.SmSpecification;
import com.fenvavio.redstate.contributions.GefEditorContributionItem;
import com.fenvavio.redstate.contributions.TransitionContributionItem;
import com.fenvavio.redstate.part.GraphicalEditPartFactory;
import com.fenvavio.redstate.part.TransitionInfoEditPart;
import com.fenvavio.redstate.statemachine.StateMachine;
import com.fenvavio.redstate.statemachine.StateMachineManager;
import com.fenvavio.redstate.statemachine.Transition;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.BendpointConnectionRouter;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.DeleteAction;
import org.eclipse.gef.ui.actions.PrintAction;
import org.eclipse.gef.ui.actions.RedoAction;
import org.eclipse.gef.ui.actions.UndoAction;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.gef.ui.actions.ZoomInAction;
import org.eclipse.gef.ui.actions.ZoomOutAction;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * Edits one StateMachine per editor. It tracks its own activation to set the manager's current
 * machine, observes the machine for dirty changes, and closes itself when its file is removed.
 */
public class GraphEditor extends EditorPart implements IPartListener2, Observer, IResourceChangeListener
{
	/**
	 * Reference to the main graph viewer which displays the contents of the state machine.
	 */
	protected ScrollingGraphicalViewer viewer;
	
	/**
	 * The EditDomain mediates between the ActionRegistry and CommandStack, such that pressing undo/redo buttons, or
	 * keyboard shortcuts gets passed to the CommandStack, which can then undo/redo the model changes.
	 */
	private EditDomain editDomain;
	
	/**
	 * The ActionRegistry is responsible for maintaining references to various actions that appear on the menu and
	 * action bars. 
	 */
	private ActionRegistry actionRegistry;

	/**
	 * Listens to the command stack and the window's selection; kept so dispose can remove it.
	 */
	private GraphEditorListener graphSelectionListener;

	public final static String ID = "com.fenvavio.redstate.editor";
	
	/**
	 * Static, so every editor instance shares these colours.
	 */
	public static Color CONNECTION_COLOR_WARNING = new Color(null, 0xFF, 0x00, 0x00);
	public static Color CONNECTION_COLOR_NORMAL = new Color(null, 0x00, 0x00, 0x00);
	public static Color TRANSITION_INFO_COLOR_NORMAL = new Color(null, 0x00, 0x00, 0x00);
	public static Color TRANSITION_INFO_COLOR_WARNING = new Color(null, 0xFF, 0x0A, 0x0A);

	/**
	 * The state machine being edited.
	 */
	protected StateMachine stateMachine;
	
	
	/**
	 * Creates the main graph viewer.
	 * @param parent - composite to place the viewer into.
	 */
	private void createGraphViewer(Composite parent)
	{
		// The control must exist before its background is set. The root part set here is what the
		// cast below relies on.
		viewer = new ScrollingGraphicalViewer();
		viewer.setRootEditPart(new ScalableFreeformRootEditPart());
        viewer.createControl(parent);
        viewer.getControl().setBackground(ColorConstants.white);
        // configure the viewer
        viewer.setEditPartFactory(new GraphicalEditPartFactory());
        
        ScalableFreeformRootEditPart rootEditPart = (ScalableFreeformRootEditPart)viewer.getRootEditPart();
		
		ConnectionLayer connectionLayer = (ConnectionLayer) rootEditPart.getLayer(LayerConstants.CONNECTION_LAYER);
		// A bendpoint router lets transition lines be bent instead of drawn straight.
		connectionLayer.setConnectionRouter(new BendpointConnectionRouter());
        
		// hook contents and add the viewer to the edit domain
		viewer.setContents(stateMachine); 
	    // editDomain already exists because init(site, input) runs before createPartControl.
	    editDomain.addViewer(viewer);

        // Makes the graph viewer the selection provider of the editor site.
        getSite().setSelectionProvider(viewer);

        // Register a listener for changes to the filesystem 
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
        
        // Create and associate a right-click context menu with the graph viewer.
        MenuManager menuManager = new MenuManager("#PopupMenu");
        // The menu is rebuilt on every show, so its items follow the current selection.
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(new IMenuListener() {
        	
        	/**
        	 * The MenuListener is responsible for defining the menu items that will appear in the context menu.
        	 * @param manager
        	 */
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
				
			}
		});
        Menu contextMenu = menuManager.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(contextMenu);
        // Registering the menu lets other contributions extend it.
        getSite().registerContextMenu(menuManager, viewer);
        
        // Access and register a zoom-manager with the GraphEditor.
        ZoomManager zoomManager = rootEditPart.getZoomManager();

        // -- ZOOM IN ACTION
        ZoomInAction zoomIn = new ZoomInAction(zoomManager);
        actionRegistry.registerAction(zoomIn);
        getSite().getKeyBindingService().registerAction(zoomIn);

        // -- ZOOM OUT ACTION
        ZoomOutAction zoomOut = new ZoomOutAction(zoomManager);
        actionRegistry.registerAction(zoomOut);
        getSite().getKeyBindingService().registerAction(zoomOut);

        // Adds the fit options to the zoom combo alongside the numeric levels.
        List<String> levels = Arrays.asList( new String[]{ZoomManager.FIT_ALL, ZoomManager.FIT_HEIGHT, ZoomManager.FIT_WIDTH } );
        rootEditPart.getZoomManager().setZoomLevelContributions(levels);        
	}
	
	/**
	 * Fills the context menu with menu items.
	 * @param manager - menu manager that handles the context menu.
	 */
	private void fillContextMenu(IMenuManager manager)
	{
		GefEditorContributionItem gefEditor = new GefEditorContributionItem(stateMachine);
		manager.add(gefEditor);
		
		// Only the first selected element is checked. The transition item is added only when a
		// transition label is selected.
		StructuredSelection selection = (StructuredSelection)this.getSite().getSelectionProvider().getSelection();
		if(selection != null) {
			if(selection.getFirstElement() instanceof TransitionInfoEditPart)
			{
				TransitionInfoEditPart transitionInfoEditPart = (TransitionInfoEditPart)selection.getFirstElement();
				Transition transition = (Transition)transitionInfoEditPart.getModel();
				
				TransitionContributionItem transitionEditor = new TransitionContributionItem(transition);
				manager.add(transitionEditor);
			}
		}
	}
	
	/**
	 * Creates the pallete which is positioned on the far left and is used for manipulation
	 * of the graphical contents of the state machine.
	 * @param parent - parent composite to place the palette into.
	 */
	private void createPaletteViewer(Composite parent)
	{
		PaletteViewer pviewer = new PaletteViewer();
        pviewer.createControl(parent);

        editDomain.setPaletteViewer(pviewer);
        editDomain.setPaletteRoot(new GraphPalette());
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite parent) 
	{
		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		
		// The palette is created first so it sits on the left. The weights split the width 15%
		// palette to 85% graph.
		createPaletteViewer(sash);
		createGraphViewer(sash);
		
		sash.setWeights(new int[]{15, 85});
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#dispose()
	 */
	public void dispose()
	{
		// Drops this machine from the shared manager before the part is torn down.
		StateMachineManager.getInstance().removeStateMachine(stateMachine);
		// The page and the window outlive this editor, so the listeners init added to them go here.
		getSite().getPage().removePartListener(this);
		getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(graphSelectionListener);
		super.dispose();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) 
	{
		// Nothing is written for an unlicensed specification kind.
		if(!Activator.getDefault().isLicenced(stateMachine.getSpec()))
		{
			String msg = "SaveAs - License failed";
			
			RedStateLog.logError(msg, null);
			MessageDialog.openError(null, "Error", "Unable to save due to license restrictions.");
			return;
		}
		
		// Both input kinds this editor sets, workspace files and file stores, are
		// IURIEditorInputs.
		URI uri = ((IURIEditorInput) getEditorInput()).getURI();
		// Dirty is cleared only after a successful write. Workspace files also refresh the project
		// so the workspace sees the new contents.
		if(StateMachineManager.getInstance().saveStateMachine(stateMachine, uri))
		{
			stateMachine.clearDirty();
			if( getEditorInput() instanceof IFileEditorInput ) 
			{
		    	IFile file = ((IFileEditorInput) getEditorInput()).getFile();
		    	 try {
						file.getProject().refreshLocal(IProject.DEPTH_INFINITE, null);
					} catch (CoreException e) 
					{
						String msg = "CoreException";
						RedStateLog.logError(msg, e);
						MessageDialog.openError(null, "Problem updating project", msg);
					}
			 }
			// Tells the workbench to redraw the dirty marker.
			firePropertyChange(PROP_DIRTY);
		}
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.EditorPart#doSaveAs()
	 */
	public void doSaveAs() 
	{
		if(!Activator.getDefault().isLicenced(stateMachine.getSpec()))
		{
			String msg = "SaveAs - License failed";
			
			RedStateLog.logError(msg, null);
			MessageDialog.openError(null, "Error", "Unable to save due to license restrictions.");
			return;
		}
		
		// Workspace files use the workspace dialog. Any other URI uses the native file dialog.
		if(getEditorInput() instanceof IFileEditorInput)
		{	    
		    IFileEditorInput input = (IFileEditorInput)getEditorInput();
		    // Save as file
		    doSaveAs(input.getFile());
		}
		else if(getEditorInput() instanceof IURIEditorInput)
		{
			IURIEditorInput input = (IURIEditorInput)getEditorInput();
			// Save as file
			doSaveAs(input.getURI());
		}
		else 
		{
			String msg = "SaveAs - Unhandle EditorInput: " + getEditorInput().getClass().toString();
			RedStateLog.logError(msg, null);
			MessageDialog.openError(null, "Error", "Unable to save");
		}		
	}

	/**
	 * Saves the state machine to a workspace file chosen in a SaveAsDialog.
	 * @param file - the file initially selected in the dialog.
	 */
	public void doSaveAs(IFile file) 
	{
		SaveAsDialog saveAsDialog = new SaveAsDialog(this.getSite().getWorkbenchWindow().getShell());
		saveAsDialog.setOriginalFile(file);
	    int value = saveAsDialog.open();
	    // Cancel or a null result leaves the editor and its input unchanged.
	    if(value == SaveAsDialog.CANCEL) 
	    	return;
	    if(value == SaveAsDialog.OK) 
	    {
	    	IPath filePath = saveAsDialog.getResult();
	    	if(filePath != null) 
	    	{
	    		IFile newfile = ResourcesPlugin.getWorkspace().getRoot().getFile(filePath);
	    		IContainer folder = newfile.getParent();
	    		// Missing parent folders are created before the location URI is written to.
	    		prepareFolder(folder);
	    		URI uri = newfile.getLocationURI();
	    		if(StateMachineManager.getInstance().saveStateMachine(stateMachine, uri))
	    		{	    		
	    			// After saving, the editor is bound to the new file, so a later Save writes
	    			// there.
	    			setInput(new FileEditorInput(newfile));
		    		setPartName(newfile.getName());
		    		
		    		try {
						newfile.getProject().refreshLocal(IProject.DEPTH_INFINITE, null);
					} catch (CoreException e) 
					{
						String msg = "CoreException";
						RedStateLog.logError(msg, e);
						MessageDialog.openError(null, "Problem updating project", msg);
					}
		    		
		    		stateMachine.clearDirty();
		    		firePropertyChange(PROP_DIRTY);
	    		}
	    	}
	    }
	}
	
	public void doSaveAs(URI uri) 
	{
		FileDialog dialog = new FileDialog(this.getSite().getWorkbenchWindow().getShell(), SWT.SAVE);
		
		dialog.setText("Save");
		// For "/work/models/a.rsm" the dialog opens on "/work/models" with "a.rsm" filled in.
		IPath path = new Path(uri.getPath());
		dialog.setFileName(path.lastSegment());
		
		dialog.setFilterPath(path.removeLastSegments(1).toString());
		dialog.setFilterExtensions(new String[] { "*.rsm", "*.*" }); //$NON-NLS-1$
		
		String filePath = dialog.open();
		if(filePath == null)
			return;
		
		File file = new File(filePath);
		// Aborts unless the parent directory exists or can be created.
		if(!(file.getParentFile().exists() || file.getParentFile().mkdirs())) {
			MessageDialog.openError(null, "Save as Error", "Unable to create folder to place file in.");
			return;
		}
		
		URI fileUri = file.toURI();
		IFileStore store = EFS.getLocalFileSystem().getStore(fileUri);
	   	
		if(StateMachineManager.getInstance().saveStateMachine(stateMachine, fileUri))
	   	{	    		
	   		// The new input is a file-store input, so from here on the editor counts as outside a
	   		// project.
	   		setInput(new FileStoreEditorInput(store));
	   		setPartName(file.getName());
		    		
	   		stateMachine.clearDirty();
	   		firePropertyChange(PROP_DIRTY);
	   	}
	}

	/**
	 * Returns the ActionRegistry that holds references to the definitions of the workbench actions and menu items.
	 */
	public ActionRegistry getActionRegistry()
	{
		return actionRegistry;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#getAdapter(java.lang.Class)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object getAdapter(Class type) 
	{
		// The zoom combo and GEF actions reach the command stack, zoom manager and viewer through
		// these adapters.
		if (type == CommandStack.class)
			return editDomain.getCommandStack();
		
		if (type == ZoomManager.class)
			return viewer.getProperty(ZoomManager.class.toString());
		
		if (type == GraphicalViewer.class)
			return viewer;
		
		return super.getAdapter(type);
	}

	/**
	 * Initializes the EditDomain, ActionRegistry, CommandStackListener, GraphEditorListener and the state machine
	 */
	private void init() throws PartInitException 
	{
		// The edit domain comes first because both listeners attach to its command stack. The
		// registry comes before the listeners that use it, and the model is loaded last.
		initEditDomain();
		initActionRegistry();
		initCommandStackListener();
		initGraphEditorListener();
		
		initStateMachineManager();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IEditorPart#init(org.eclipse.ui.IEditorSite, org.eclipse.ui.IEditorInput)
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Site and input are set before init(), which reads both when loading the model.
		setSite(site);
		setInput(input);
		
		setPartName(input.getName());
		
		init();
		
		// Scheduled as a UI job, so the perspective switches after init returns.
		openPerspective();
	}
	
	/**
	 * Initialises the ActionRegistry and registers the following actions:
	 * <ul>
	 *   <li>UndoAction</li>
	 *   <li>RedoAction</li>
	 *   <li>DeleteAction</li>
	 *   <li>PrintAction</li>
	 * </ul>
	 */
	private void initActionRegistry() 
	{
		// create the actionRegistry and
		actionRegistry = new ActionRegistry();

		// Now, must register actions for graphEditor
		actionRegistry.registerAction(new UndoAction(this));
		actionRegistry.registerAction(new RedoAction(this));
		actionRegistry.registerAction(new DeleteAction(this));
		actionRegistry.registerAction(new PrintAction(this));
	}
	
	/**
	 * Adds a listener to the CommandStack which will update the ActionRegistry when the model changes.
	 */
	private void initCommandStackListener() 
	{
		CommandStackListener commandStackListener = new CommandStackListener() {
			@SuppressWarnings("unchecked")
			public void commandStackChanged(EventObject event) {
				// After each command, UpdateActions re-evaluate enablement, for example Undo once
				// the stack has something to undo.
				for (Iterator<Object> it = actionRegistry.getActions();it.hasNext();) {
					Object next = it.next();
					if (next instanceof UpdateAction) ((UpdateAction) next).update();
				}
			}
		};
		// Attach the commandStackListener
		editDomain.getCommandStack().addCommandStackListener(commandStackListener);
	}

	/**
	 * Initialises the graph editor's EditDomain. However, the GraphViewer has not been created at this point.
	 */
	private void initEditDomain() 
	{
		editDomain = new DefaultEditDomain(this);
	}

	private void initGraphEditorListener() 
	{
		// The same listener receives both command stack changes and workbench selection changes.
		graphSelectionListener = new GraphEditorListener(actionRegistry);
		// Retrieve the selection service
		ISelectionService selectionService = getSite().getWorkbenchWindow().getSelectionService();
		// Attach the graphSelectionListener to the stack
		editDomain.getCommandStack().addCommandStackListener(graphSelectionListener);
		// Attach the graphSelectionListener to the selection service
		selectionService.addSelectionListener(graphSelectionListener);
	}

	/**
	 * Responsible for creating/loading the model of the state machine being edited.
	 */
	private void initStateMachineManager() throws PartInitException 
	{
		IWorkbenchPage page = this.getSite().getPage();
		
	    // An empty machine filled by loadStateMachine. A null spec afterwards means loading failed
	    // and opening is refused.
	    stateMachine = new StateMachine();
	    	    
	    // Listen for activation/deactivation of editor
	    page.addPartListener(this);
	    
	    IURIEditorInput input = (IURIEditorInput) getEditorInput();
	    URI uri = input.getURI();
	    
	    StateMachineManager.getInstance().loadStateMachine(uri.getPath(), stateMachine);
	    
	    if(stateMachine != null && stateMachine.getSpec() != null){
	    	if(Activator.getDefault().isLicenced(stateMachine.getSpec()) == false)
			{
	    		String msg = "Unable to load state machine - not covered by licence.";
				RedStateLog.logError(msg, null);
				throw new PartInitException(msg);
			}
	    	
	    	// Files outside a workspace project open only with a license that allows external
	    	// loading.
	    	if(getEditorInput() instanceof IFileEditorInput == false && Activator.getDefault().canLoadExternal() == false)
			{
	    		String msg = "Only able to load State Machines which are contain within a project with this licence.\n\nTry importing the file into a project or upgrading to RedSuite.";
	    		
				RedStateLog.logError(msg, null);
				throw new PartInitException(msg);
			}	    	
	    }
	    else
	    {
	    	String msg = "Unable to load state machine.";
			RedStateLog.logError(msg, null);
			throw new PartInitException(msg);
	    }
	    
	    // A freshly loaded machine starts clean.
	    stateMachine.clearDirty();
	    firePropertyChange(ISaveablePart.PROP_DIRTY);

	    // The observer is added only after loading, so changes made while loading reach no
	    // listener here.
	    stateMachine.addObserver(this);
	    StateMachineManager.getInstance().addNewStateMachine(stateMachine);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISaveablePart#isDirty()
	 */
	public boolean isDirty() 
	{
		return stateMachine.isDirty();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.ISaveablePart#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() 
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partActivated(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partActivated(IWorkbenchPartReference partRef) 
	{
		// The page reports every part, so only this editor's own activation changes the manager's
		// current machine.
		if(this == partRef.getPart(false))
			StateMachineManager.getInstance().setStateMachine(stateMachine);		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partBroughtToTop(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partBroughtToTop(IWorkbenchPartReference partRef) 
	{
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partClosed(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partClosed(IWorkbenchPartReference partRef) 
	{
		if(this == partRef.getPart(false))
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partDeactivated(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partDeactivated(IWorkbenchPartReference partRef) 
	{
	}
	
	/**
	 * Closes this editor, discarding unsaved edits, when its file or anything beneath it is
	 * removed.
	 */
	public void resourceChanged(IResourceChangeEvent event) 
	{
		// only deal with the post change event
		if (event.getType() != IResourceChangeEvent.POST_CHANGE)
		{
			return;
		}
		
		// Get resource
		IResourceDelta resDelta = event.getDelta();
		
		IPath path = null;
		IEditorInput input = getEditorInput();
		if(input instanceof IFileEditorInput) 
		{ 
			path = ((IFileEditorInput) getEditorInput()).getFile().getFullPath(); 
		} 
		else if(input instanceof IURIEditorInput)
		{
			URI input_uri = ((IURIEditorInput) input).getURI();
			path = new Path(input_uri.getPath());
		}
		else
		{
			// don't know how to handle what was sent to us
			return;
		}
		
		// findMember returns null when nothing under this path changed, and the event is then
		// ignored.
		resDelta = resDelta.findMember(path);
		if (resDelta == null)
		{
			return;
		}

		final List<IResource> changed = new ArrayList<IResource>();
		
		// Create a visitor to check if the deleted file is this stateMachine
		IResourceDeltaVisitor visitor = new IResourceDeltaVisitor() 
		{
			public boolean visit(IResourceDelta delta) 
			{
				// Only REMOVED deltas are collected, and visiting always continues into children.
				if (delta.getKind() != IResourceDelta.REMOVED) 
				{
					// True to continue visiting children; false otherwise
					return true;
				}
				
				IResource res = delta.getResource();
				changed.add(res);
				
				return true;
			}
		};

		try {
			// "Visit" all resources in the resource delta tree.
			resDelta.accept(visitor);
		} 
		catch(CoreException e) 
		{
			RedStateLog.logError(e);
		}

		if (changed.size() == 0)
		{
			return;
		}
		
		// Resource events can arrive off the UI thread. Closing must run on it, so it is posted
		// asynchronously when there is no current display.
		if(Display.getCurrent() != null)
		{
			getEditorSite().getPage().closeEditor(GraphEditor.this, false);
		}
		else
		{
			Display.getDefault().asyncExec(new Runnable() 
			{
				public void run() 
				{
					getEditorSite().getPage().closeEditor(GraphEditor.this, false);
				}
			});
		}
	}
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partHidden(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partHidden(IWorkbenchPartReference partRef) 
	{
		// Hiding this editor clears the manager's current machine.
		if(this == partRef.getPart(false))
			StateMachineManager.getInstance().setStateMachine(null);			
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partInputChanged(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partInputChanged(IWorkbenchPartReference partRef) 
	{		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partOpened(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partOpened(IWorkbenchPartReference partRef) 
	{		
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IPartListener2#partVisible(org.eclipse.ui.IWorkbenchPartReference)
	 */
	public void partVisible(IWorkbenchPartReference partRef) 
	{		
	}
	
	/**
	 * Creates ancestors first, recursing up to the first non-folder container. With only "a"
	 * existing, "a/b/c" creates "b" and then "c".
	 */
	public void prepareFolder(IContainer folder) 
	{

		IContainer parent = folder.getParent();
		if(parent instanceof IFolder) 
			prepareFolder(parent);

		if(!folder.exists()) 
			try 
			{ 
				((IFolder)folder).create(true, true, null);
			} 
			catch (CoreException e) 
			{
				String msg = "Problem creating folder"+folder;
				RedStateLog.logError(msg, e);
				MessageDialog.openError(null, "Error", msg);
			}
	}
	 
	public void setFocus() {	}
	
	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable observable, Object arg) 
	{
		// Turns model changes into a dirty-state refresh for the workbench.
		if(observable == stateMachine)
		{
			firePropertyChange(ISaveablePart.PROP_DIRTY);
		}
	}
	
	public SmSpecification getStateMachineType() 
	{
		if(stateMachine != null) 
		{
			return stateMachine.getSpec();
		}
		return null;
	}
	
	private void openPerspective() 
	{
		// The job runs on the UI thread and switches the active page to the editor's perspective.
		WorkbenchJob perspective = new WorkbenchJob("") {
			public IStatus runInUIThread(IProgressMonitor monitor) {
				IWorkbench workbench = PlatformUI.getWorkbench();
			    IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
			    IPerspectiveRegistry reg = workbench.getPerspectiveRegistry();
			    IPerspectiveDescriptor perspective = reg.findPerspectiveWithId("com.fenvavio.redstate.perspective.RedStatePerspective");
			    window.getActivePage().setPerspective(perspective);
				return Status.OK_STATUS;
			}
		};
		
		perspective.schedule();
	}
}
