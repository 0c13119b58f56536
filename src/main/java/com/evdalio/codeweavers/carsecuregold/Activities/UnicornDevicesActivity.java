/*
 * Screen with a toolbar and a single card; tapping the card opens a fixed web address in whatever
 * app handles ACTION_VIEW. If starting that activity throws, a toast is shown instead.
 */
package com.evdalio.codeweavers.carsecuregold.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.evdalio.codeweavers.carsecuregold.R;

public class UnicornDevicesActivity extends AppCompatActivity {

    CardView webLinkCard;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unicorn_devices);
        Toolbar toolbar =  findViewById(R.id.toolbar);
        toolbar.setTitle("Example Company (Pvt.) Ltd.");
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null because the toolbar was set as the action bar on the
        // line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webLinkCard=findViewById(R.id.WebLinkCardView1);

        webLinkCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent webIntent;
                    // startActivity throws ActivityNotFoundException when no installed app can
                    // view the address; the catch turns that, or any other exception, into a
                    // toast.
                    try {
                        webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/"));
                        startActivity(webIntent);
                    }catch (Exception e){
                        Toast.makeText(UnicornDevicesActivity.this, "A problem occurred while opening this link.", Toast.LENGTH_SHORT).show();
                    }
                }
        });
    }
}
