// Stand-in for the Puru cloud (stubs/cloud): the messaging API at /messaging (setting
// puru.cloud.messaging-url, used by WhatsappCloudService and EmailCloudService). Each message it is sent is checked, kept and
// answered with a fresh id; read them back from GET /_recorded/whatsapp and /_recorded/email, and an
// e-mail's attachment from GET /_recorded/email/<messageId>/attachments/<n> (n from 0).
// It sends nothing and makes up no delivery statuses: the real cloud writes those to Firestore at
// hospital/{code}/communication/{to}/whatsapp/{wamid}. Not the real cloud, WhatsApp or a mail server.
'use strict';

const crypto = require('node:crypto');
const { json, send } = require('../lib/http');

const NUMBER = /^[1-9][0-9]{10,14}$/;
const ADDRESS = /^[^\s@]+@[^\s@]+\.[^\s@]+$/;
const BASE64 = /^[A-Za-z0-9+/]*={0,2}$/;

function refuse(res, message) {
  return json(res, 400, { error: { code: 400, status: 'INVALID_ARGUMENT', message } });
}

function nonBlank(v) {
  return typeof v === 'string' && v.trim() !== '';
}

function mount(app, { recorder, oauth }) {
  /** messageId -> [{ filename, contentType, bytes }] */
  const attachmentBytes = new Map();

  app.route('POST', '/messaging/whatsapp/send', (req, res) => {
    if (!oauth.authorize(req, res)) return;
    const m = req.json();
    if (!m || typeof m !== 'object') return refuse(res, 'body is not a JSON object');
    if (!nonBlank(m.hospitalCode)) return refuse(res, 'hospitalCode is required');
    if (typeof m.to !== 'string' || !NUMBER.test(m.to)) return refuse(res, `to is not a number with country code: ${m.to}`);
    if (!nonBlank(m.template)) return refuse(res, 'template is required');
    if (!Array.isArray(m.parameters) || !m.parameters.every(nonBlank)) {
      return refuse(res, 'parameters must be a list of non-empty texts');
    }
    if (m.buttonUrlSuffix !== undefined && !nonBlank(m.buttonUrlSuffix)) return refuse(res, 'buttonUrlSuffix is empty');
    if (m.imageUrl !== undefined && !/^https?:\/\/\S+$/.test(m.imageUrl)) return refuse(res, `imageUrl is not a URL: ${m.imageUrl}`);

    const wamid = `wamid.${crypto.randomBytes(18).toString('base64url')}`;
    const entry = {
      wamid,
      hospitalCode: m.hospitalCode,
      to: m.to,
      template: m.template,
      parameters: m.parameters,
    };
    if (m.buttonUrlSuffix !== undefined) entry.buttonUrlSuffix = m.buttonUrlSuffix;
    if (m.imageUrl !== undefined) entry.imageUrl = m.imageUrl;
    recorder.record('whatsapp', entry);
    return json(res, 200, { wamid });
  });

  app.route('POST', '/messaging/email/send', (req, res) => {
    if (!oauth.authorize(req, res)) return;
    const m = req.json();
    if (!m || typeof m !== 'object') return refuse(res, 'body is not a JSON object');
    if (!nonBlank(m.hospitalCode)) return refuse(res, 'hospitalCode is required');
    if (typeof m.to !== 'string' || !ADDRESS.test(m.to)) return refuse(res, `to is not an e-mail address: ${m.to}`);
    if (!nonBlank(m.subject)) return refuse(res, 'subject is required');
    if (!nonBlank(m.html)) return refuse(res, 'html is required');
    const list = m.attachments ?? [];
    if (!Array.isArray(list)) return refuse(res, 'attachments must be a list');

    const files = [];
    for (const [i, a] of list.entries()) {
      if (!a || !nonBlank(a.filename)) return refuse(res, `attachment ${i} has no filename`);
      if (!nonBlank(a.contentType)) return refuse(res, `attachment ${i} has no contentType`);
      if (typeof a.content !== 'string' || !BASE64.test(a.content)) return refuse(res, `attachment ${i} content is not base64`);
      files.push({ filename: a.filename, contentType: a.contentType, bytes: Buffer.from(a.content, 'base64') });
    }

    const messageId = `${crypto.randomBytes(16).toString('hex')}@messaging.stand-in`;
    attachmentBytes.set(messageId, files);
    recorder.record('email', {
      messageId,
      hospitalCode: m.hospitalCode,
      to: m.to,
      subject: m.subject,
      html: m.html,
      attachments: files.map((f) => ({
        filename: f.filename,
        contentType: f.contentType,
        size: f.bytes.length,
        sha256: crypto.createHash('sha256').update(f.bytes).digest('hex'),
      })),
    });
    return json(res, 200, { messageId });
  });

  app.route('GET', '/_recorded/email/:messageId/attachments/:index', (req, res) => {
    const file = (attachmentBytes.get(req.params.messageId) || [])[Number(req.params.index)];
    if (!file) return json(res, 404, { error: { code: 404, message: 'no such attachment' } });
    res.setHeader('Content-Disposition', `attachment; filename="${file.filename.replace(/["\\\r\n]/g, '_')}"`);
    return send(res, 200, file.bytes, file.contentType);
  });
}

module.exports = { mount };
