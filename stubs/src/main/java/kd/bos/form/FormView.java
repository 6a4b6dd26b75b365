// Stand-in for the host platform: a form's view that keeps every form it is asked to open.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class FormView implements IFormView {
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final FormShowParameter formShowParameter = new FormShowParameter();

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    /** The parameters this form was opened with. */
    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}
