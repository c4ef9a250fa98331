// Stand-in for a real mail-sending service (the email adapter Parse Server uses for password
// reset mails): instead of sending, it appends each mail (to, subject, text) to mail.log here.
const fs = require('fs');
const path = require('path');

const MAIL_LOG = path.join(__dirname, 'mail.log');

function sendMail({ to, subject, text }) {
  const entry = `--- ${new Date().toISOString()}\nTo: ${to}\nSubject: ${subject}\n\n${text}\n`;
  fs.appendFileSync(MAIL_LOG, entry);
  return Promise.resolve();
}

module.exports = { sendMail };
