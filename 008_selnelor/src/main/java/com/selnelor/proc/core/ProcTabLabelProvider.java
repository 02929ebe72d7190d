package com.selnelor.proc.core;

import com.selnelor.proc.Messages;
import com.selnelor.proc.model.BindRelationInfo;
import com.selnelor.proc.model.BindRelationInfoManager;

import java.util.List;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels of the bind relation tree: the pipeline list, each pipeline as "( id ) stage > stage",
 * and each stage as module[dev][chn].
 */
public class ProcTabLabelProvider extends LabelProvider
{
	@Override
	public String getText(Object element)
	{
		if (element instanceof List) {
			return Messages.DebuggerSelectViewBindingRelationship;
		}
		if (element instanceof BindRelationInfoManager) {
			BindRelationInfoManager manager = (BindRelationInfoManager) element;
			StringBuilder text = new StringBuilder("( ").append(manager.getId()).append(" ) ");
			List<BindRelationInfo> infos = manager.getBindRelationInfo();
			for (int i = 0; i < infos.size(); i++) {
				text.append(i > 0 ? " > " : "").append(infos.get(i));
			}
			return text.toString();
		}
		return String.valueOf(element);
	}
}
