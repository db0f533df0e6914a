/*
 * Stand-in for the platform's view of an open form, with the host's part: it opens the form with
 * the given plug-in instances and raises their events in the platform's order, posts field values
 * as the client does, clicks controls and toolbar items, runs operations, answers confirms and
 * closes the forms it showed. What the screen would show (enabled/visible state, notifications,
 * messages, confirms, shown forms, redrawn fields) is kept for a run to read.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {

    /** A confirm the form showed, answered or not. */
    public static class Confirm {

        private final String message;

        private final ConfirmCallBackListener listener;

        private final String customValue;

        private boolean answered;

        private Confirm(String message, ConfirmCallBackListener listener, String customValue) {
            this.message = message;
            this.listener = listener;
            this.customValue = customValue;
        }

        public String getMessage() {
            return message;
        }

        public String getCallBackId() {
            return listener.getCallBackId();
        }
    }

    private final FormShowParameter showParameter;

    private final List<AbstractFormPlugin> plugins;

    private final FormDataModel model;

    private final PageCache pageCache = new PageCache();

    private final Map<String, Control> controls = new HashMap<>();

    private final Map<AbstractFormPlugin, Set<String>> clickListeners = new HashMap<>();

    private final Map<String, Boolean> enabled = new HashMap<>();

    private final Map<String, Boolean> visible = new HashMap<>();

    private final List<String> tipNotifications = new ArrayList<>();

    private final List<String> successNotifications = new ArrayList<>();

    private final List<String> errorNotifications = new ArrayList<>();

    private final List<String> messages = new ArrayList<>();

    private final List<Confirm> confirms = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final List<String> updatedViews = new ArrayList<>();

    public FormView(String formId, AbstractFormPlugin... plugins) {
        this(new FormShowParameter(), formId, plugins);
    }

    /** A view of the form (the entity of that key) opened with the given show parameter. */
    protected FormView(FormShowParameter showParameter, String formId, AbstractFormPlugin... plugins) {
        showParameter.setFormId(formId);
        this.showParameter = showParameter;
        this.plugins = new ArrayList<>(Arrays.asList(plugins));
        this.model = new FormDataModel(formId, this.plugins);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.setView(this);
        }
    }

    protected List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // ---- the host's part: opening the form ----

    /** Opens the form with new data: initialize, registerListener, createNewData, afterCreateNewData, then binding. */
    public void openNew() {
        setUp();
        BizDataEventArgs args = new BizDataEventArgs();
        for (AbstractFormPlugin plugin : plugins) {
            plugin.createNewData(args);
        }
        model.createNewData();
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterCreateNewData(new EventObject(this));
        }
        bindData();
    }

    /** Opens the stored bill of that pk (in the model already at registerListener): afterLoadData, then binding. */
    public void openStored(Object pk) {
        model.load(pk);
        setUp();
        afterLoad();
    }

    /** Opens a copy of the stored bill of that pk (in the model already at registerListener): afterCopyData, then binding. */
    public void openCopy(Object pk) {
        model.copy(pk);
        setUp();
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterCopyData(new EventObject(this));
        }
        bindData();
    }

    protected void setUp() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
    }

    protected void bindData() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeBindData(new EventObject(this));
        }
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(new EventObject(this));
        }
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof EntryGrid) {
                ((EntryGrid) control).bindData();
            }
        }
    }

    /**
     * Imports one bill into the open form: initImportData, beforeImportData (a cancel stops the
     * bill and shows its message), the bill's values written in init mode (header keys, and under
     * an entry key a list of row maps), then afterImportData.
     */
    public void importData(Map<String, Object> bill) {
        List<Map<String, Object>> bills = new ArrayList<>(Collections.singletonList(bill));
        for (AbstractFormPlugin plugin : plugins) {
            plugin.initImportData(new InitImportDataEventArgs(bills));
        }
        BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(bill);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeImportData(before);
        }
        if (before.isCancel()) {
            showErrorNotification(before.getCancelMessage());
            return;
        }
        model.beginInit();
        for (Map.Entry<String, Object> value : bill.entrySet()) {
            if (!model.getDataEntityType().getEntryKeys().contains(value.getKey())) {
                model.setValue(value.getKey(), value.getValue());
                continue;
            }
            DynamicObjectCollection rows = model.getEntryEntity(value.getKey());
            int index = 0;
            for (Object rowValues : (List<?>) value.getValue()) {
                if (index == rows.size()) {
                    rows.addNew();
                }
                for (Map.Entry<?, ?> field : ((Map<?, ?>) rowValues).entrySet()) {
                    model.setValue((String) field.getKey(), field.getValue(), index);
                }
                index++;
            }
        }
        model.endInit();
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterImportData(new ImportDataEventArgs(bill));
        }
    }

    // ---- the host's part: what a user does ----

    /** Posts a header field's value as the client does: beforeFieldPostBack, then the model unless cancelled. */
    public void postValue(String key, Object value) {
        postValue(key, value, -1);
    }

    /** Posts an entry row's field value (row -1 for a header field); the row becomes the current row. */
    public void postValue(String key, Object value, int rowIndex) {
        BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(controlOf(key), value, rowIndex);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeFieldPostBack(event);
        }
        if (event.isCancel()) {
            return;
        }
        if (rowIndex < 0) {
            model.setValue(key, value);
        } else {
            String entryKey = model.getDataEntityType().getEntryKeyOf(key);
            if (entryKey != null) {
                model.setEntryCurrentRowIndex(entryKey, rowIndex);
            }
            model.setValue(key, value, rowIndex);
        }
    }

    /** Clicks a control: click is raised on the plug-ins that listen to its key. */
    public void click(String key) {
        Control control = controlOf(key);
        for (AbstractFormPlugin plugin : plugins) {
            Set<String> keys = clickListeners.get(plugin);
            if (keys != null && keys.contains(key.toLowerCase())) {
                plugin.click(new EventObject(control));
            }
        }
    }

    /** Clicks a toolbar item. */
    public void clickItem(String itemKey) {
        ItemClickEvent event = new ItemClickEvent(this, itemKey);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.itemClick(event);
        }
    }

    /** Answers the last confirm not yet answered; confirmCallBack goes to its listener's plug-in. */
    public void answerConfirm(MessageBoxResult result) {
        for (int i = confirms.size() - 1; i >= 0; i--) {
            Confirm confirm = confirms.get(i);
            if (!confirm.answered) {
                confirm.answered = true;
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(confirm.getCallBackId(), result, confirm.customValue);
                if (confirm.listener.getPlugin() != null) {
                    confirm.listener.getPlugin().confirmCallBack(event);
                } else {
                    for (AbstractFormPlugin plugin : plugins) {
                        plugin.confirmCallBack(event);
                    }
                }
                return;
            }
        }
        throw new IllegalStateException("No confirm is open");
    }

    /** Closes a form this form showed, with return data; closedCallBack goes to the plug-in its close callback names. */
    public void closeShownForm(FormShowParameter shown, Object returnData) {
        shownForms.remove(shown);
        if (shown.getCloseCallBack() == null) {
            return;
        }
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin.getPluginName().equals(shown.getCloseCallBack().getPluginName())) {
                plugin.closedCallBack(new ClosedCallBackEvent(shown.getCloseCallBack().getActionId(), returnData));
            }
        }
    }

    /** Gives the form a control of its own type (the form's layout); fields and entries have theirs already. */
    public void addControl(Control control) {
        control.setView(this);
        controls.put(control.getKey(), control);
    }

    public void addClickListener(AbstractFormPlugin plugin, String... keys) {
        Set<String> keySet = clickListeners.computeIfAbsent(plugin, p -> new HashSet<>());
        for (String key : keys) {
            keySet.add(key.toLowerCase());
        }
    }

    // ---- the form as its plug-ins see it ----

    @Override
    public FormDataModel getModel() {
        return model;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    /**
     * The control of that key: one the form was given, else one the schema's layout names (a
     * drop-down, a tree), an entry's grid, an item-class field's edit with its designed caption, a
     * reference field's base-data edit, a date field's date edit or a plain field control; null
     * for an unknown key.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = fieldControl(key);
            if (control != null) {
                addControl(control);
            }
        }
        return (T) control;
    }

    private Control fieldControl(String key) {
        MainEntityType type = model.getDataEntityType();
        if ("combo".equals(type.getControls().get(key))) {
            return new ComboEdit(key);
        }
        if ("treemenu".equals(type.getControls().get(key))) {
            return new TreeMenu(key);
        }
        if (type.getEntryKeys().contains(key)) {
            return new EntryGrid(key);
        }
        String entryKey = type.getEntryKeyOf(key);
        DynamicProperty property = entryKey == null ? type.getProperty(key) : type.getEntryType(entryKey).getProperty(key);
        if (property == null) {
            return null;
        }
        if (property.getItemClassField() != null) {
            ItemClassEdit edit = new ItemClassEdit(key);
            String caption = type.getCaptions().get(key);
            if (caption != null) {
                edit.getProperty().setDisplayName(new LocaleString(caption));
            }
            return edit;
        }
        if (property.isReference()) {
            return new BasedataEdit(key);
        }
        if (property.getType() != null && property.getType().startsWith("date")) {
            return new DateEdit(key);
        }
        return new Control(key);
    }

    private Control controlOf(String key) {
        Control control = getControl(key);
        if (control == null) {
            control = new Control(key);
            addControl(control);
        }
        return control;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, value);
        }
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isEnable(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    /** A row's own state, else the field's. */
    public boolean isEnable(String key, int rowIndex) {
        Boolean value = enabled.get(key + "#" + rowIndex);
        return value == null ? isEnable(key) : value;
    }

    @Override
    public void updateView() {
        updatedViews.add("");
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        updatedViews.add(key + "#" + rowIndex);
    }

    /** The redraws asked for: "" for the whole form, "key", or "key#row". */
    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successNotifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    public List<String> getSuccessNotifications() {
        return successNotifications;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener, String customValue) {
        confirms.add(new Confirm(message, listener, customValue));
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    /** The forms this form showed that are still open. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    // ---- operations ----

    @Override
    public void invokeOperation(String operateKey) {
        invokeOperation(operateKey, null);
    }

    /**
     * beforeDoOperation (a cancel stops here and shows its message), then the operation, then
     * afterDoOperation with its result.
     */
    @Override
    public void invokeOperation(String operateKey, OperateOption option) {
        AbstractOperate operate = new AbstractOperate(operateKey, option == null ? OperateOption.create() : option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            if (before.getCancelMessage() != null && !before.getCancelMessage().isEmpty()) {
                showErrorNotification(before.getCancelMessage());
            }
            return;
        }
        OperationResult result;
        try {
            result = doOperation(operateKey);
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            result = new OperationResult(false);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
    }

    /**
     * The plain operations: save stores the bill; submit, audit, unaudit and unsubmit set its
     * status (B, C, A, A) and store it; refresh reloads the stored bill; newentry adds a row to the
     * entry "entry", deleteentry removes its selected rows and copyentryrow appends a copy of each
     * selected row; any other operation just succeeds.
     */
    protected OperationResult doOperation(String operateKey) {
        if ("save".equals(operateKey)) {
            save();
        } else if ("submit".equals(operateKey)) {
            saveWithStatus("B");
        } else if ("audit".equals(operateKey)) {
            saveWithStatus("C");
        } else if ("unaudit".equals(operateKey) || "unsubmit".equals(operateKey)) {
            saveWithStatus("A");
        } else if ("refresh".equals(operateKey)) {
            refreshData();
        } else if ("newentry".equals(operateKey)) {
            model.createNewEntryRow("entry");
        } else if ("deleteentry".equals(operateKey)) {
            EntryGrid grid = getControl("entry");
            model.deleteEntryRows("entry", grid.getSelectRows());
            grid.selectRows();
        } else if ("copyentryrow".equals(operateKey)) {
            for (int row : ((EntryGrid) getControl("entry")).getSelectRows()) {
                model.copyEntryRow("entry", row);
            }
        }
        return new OperationResult(true);
    }

    private void saveWithStatus(String status) {
        MainEntityType type = model.getDataEntityType();
        if (type.isOpen() || type.getProperty("billstatus") != null) {
            model.getDataEntity().set("billstatus", status);
        }
        save();
    }

    private void save() {
        SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
        model.setDataChanged(false);
    }

    private void refreshData() {
        Object pk = model.getDataEntity().getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            return;
        }
        model.load(pk);
        afterLoad();
    }

    private void afterLoad() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterLoadData(new EventObject(this));
        }
        bindData();
    }
}
