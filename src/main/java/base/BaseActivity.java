/*
 * Gives activities a default host for overlay panels: the root content frame that holds the
 * activity's layout.
 */
package base;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /**
     * 菜单面板挂载的容器
     */
    public ViewGroup getPanelHost() {
        return findViewById(android.R.id.content);
    }
}
