// Stand-in for the host platform: a form's view.
package kd.bos.form;

public interface IFormView {
    void showForm(FormShowParameter parameter);

    FormShowParameter getFormShowParameter();
}
