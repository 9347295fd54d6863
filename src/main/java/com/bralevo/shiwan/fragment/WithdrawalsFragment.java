/*
 * Shows the user's income, withdrawal and balance totals with a grid of withdrawal amounts to pick
 * from, then opens the withdrawal screen with the chosen amount. onCreateView inflates the layout
 * once and keeps it in rootView, so later calls reuse the same views. initViews runs only the
 * first time; it binds the text views, the click listeners and the grid. Amounts come from an
 * integer array resource and are wrapped in AmountItem objects whose selected flags the adapter
 * reads; onItemClick keeps selectedIndex and those flags in step. refreshUserInfo can be called
 * from outside, but it changes nothing until initViews has set initialized.
 */
package com.bralevo.shiwan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.bralevo.shiwan.R;
import com.bralevo.shiwan.adapter.WithdrawAmountAdapter;
import com.bralevo.shiwan.activity.IncomeDetailActivity;
import com.bralevo.shiwan.activity.WithdrawalsActivity;
import com.bralevo.shiwan.activity.WithdrawalsDetailActivity;
import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.base.BaseFragment;
import com.bralevo.shiwan.model.AmountItem;
import com.bralevo.shiwan.model.UserInfo2;

import java.util.ArrayList;
import java.util.List;

/**
 * 提现
 *
 */
public class WithdrawalsFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Guards both initViews and refreshUserInfo; once set it stays true, so views and listeners
     * are bound only once per fragment instance.
     */
    private boolean initialized = false;
    private View rootView;
    private GridView amountGrid;
    private List<AmountItem> amounts;
    private WithdrawAmountAdapter adapter;
    /**
     * Index into amounts of the chosen item; it starts at 0 to match loadAmounts marking the first
     * item selected.
     */
    private int selectedIndex = 0;
    private UserInfo2 userInfo;

    private TextView totalIncomeText, totalWithdrawalsText, currentMoneyText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Keeping rootView means the listeners and adapter bound by initViews survive when the
        // fragment's view is recreated.
        if (rootView == null) {
            rootView = inflater
                    .inflate(R.layout.fragment_withdrawals, container, false);
        }
        // A kept rootView may still be attached to its old container, and a view that has a parent
        // cannot be added again, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeAllViewsInLayout();
        }

        if (!initialized) {
            initViews();
        }
        return rootView;
    }

    private void initViews() {
        initialized = true;
        userInfo = KoalaApplication.getInstance().getUserInfo();

        totalIncomeText = (TextView) rootView.findViewById(R.id.tv_total_income);
        totalWithdrawalsText = (TextView) rootView.findViewById(R.id.tv_total_withdrawals);
        currentMoneyText = (TextView) rootView.findViewById(R.id.tv_current_money);
        
        // initialized is already true at this point, so refreshUserInfo fills the three totals
        // now; setting the flag after this call would leave them blank.
        refreshUserInfo();
        
        rootView.findViewById(R.id.btn_withdrawals).setOnClickListener(this);
        rootView.findViewById(R.id.ll_total_withdrawals).setOnClickListener(this);
        rootView.findViewById(R.id.ll_total_income).setOnClickListener(this);
        amountGrid = (GridView) rootView
                .findViewById(R.id.gv_withdrawals_acount);
        amountGrid.setOnItemClickListener(this);
        // Must run before the adapter is built, because the adapter is given the amounts list.
        loadAmounts();
        adapter = new WithdrawAmountAdapter(activity, amounts);
        amountGrid.setAdapter(adapter);
    }

    private void loadAmounts() {
        // Each int becomes one AmountItem in resource order; the array needs at least one entry
        // because the first item is marked selected.
        int[] amountInts = getResources().getIntArray(R.array.amount_of_money);
        amounts = new ArrayList<AmountItem>();
        for (int i = 0; i < amountInts.length; i++) {
            AmountItem item = new AmountItem();
            item.setAmount(amountInts[i]);
            amounts.add(item);
        }
        amounts.get(0).setSelected(true);
    }
    
    public void refreshUserInfo() {
         // The text views are null until initViews runs, so calls made before that do nothing.
         if (initialized) {
            userInfo = KoalaApplication.getInstance().getUserInfo();

            totalIncomeText.setText(userInfo.totalIncome);
            currentMoneyText.setText(userInfo.currentMoney);
            totalWithdrawalsText.setText(userInfo.totalWithdrawals);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_withdrawals:
                Intent intent = new Intent(activity,
                        WithdrawalsActivity.class);
                // Sends the int value of the selected amount under the "amount" extra.
                intent.putExtra("amount", amounts.get(selectedIndex).getAmount());
                startActivity(intent);
                break;

            case R.id.ll_total_income:
                // 收入明细
                startActivity(new Intent(context, IncomeDetailActivity.class));
                break;
            case R.id.ll_total_withdrawals:
                // 提现详情
                startActivity(new Intent(context, WithdrawalsDetailActivity.class));
                break;
                
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Clearing every flag and then setting the tapped one leaves exactly one item selected;
        // notifyDataSetChanged then redraws the grid with the new flags.
        selectedIndex = position;
        for(AmountItem item : amounts) {
            item.setSelected(false);
        }
        amounts.get(position).setSelected(true);
        adapter.notifyDataSetChanged();
    }
}
